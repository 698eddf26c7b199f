/*
 * Builds a message dialog with one OK button, using the "title" and "text" arguments for its title
 * and message.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.R;

public class ConfirmDialogFragment extends DialogFragment {
	
	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		String title = args.getString("title");
		String text = args.getString("text");
				
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(text);
		
		// Action 2 falls into IntervalDialogListener's default branch, which does nothing, so the
		// OK click runs no code of its own.
		final DialogInterface.OnClickListener positiveClickListener = new IntervalDialogListener(this, 2);
		builder.setPositiveButton(getString(R.string.OK), positiveClickListener);
				
		AlertDialog d = builder.create();
		
		return d;
	}

}
