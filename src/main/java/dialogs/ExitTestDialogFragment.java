/*
 * Builds the exit confirmation dialog from its arguments and wires each button to a
 * ButtonClickListener with its own action code. When a button is clicked, the listener reads
 * exitTest back from this fragment to choose between the save and discard callbacks.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.R;

public class ExitTestDialogFragment extends DialogFragment {
	
	/**
	 * Set from the "exitTest" argument in onCreateDialog, and read by ButtonClickListener at click
	 * time.
	 */
	boolean exitTest;

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		String text = args.getString("text");
		boolean showSave = args.getBoolean("showSave");
		exitTest = args.getBoolean("exitTest");
		
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(text);
		final DialogInterface.OnClickListener exitListener = new ButtonClickListener(this, 0);
		builder.setPositiveButton(getString(R.string.exit), exitListener);
	    final DialogInterface.OnClickListener cancelListener = new ButtonClickListener(this, 1);
		builder.setNegativeButton(getString(R.string.cancel), cancelListener);
		// The neutral save button, with action 2, exists only when "showSave" is true.
		if (showSave) {
			final DialogInterface.OnClickListener saveListener = new ButtonClickListener(this, 2);
			builder.setNeutralButton(getString(R.string.save), saveListener);
		}
		AlertDialog dialog = builder.create();
		
		return dialog;
	}

}
