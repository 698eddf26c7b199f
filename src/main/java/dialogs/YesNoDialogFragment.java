/*
 * Builds a yes/no question dialog from its arguments, with optional custom button labels and a
 * title that hideTitle can leave out. Both buttons use ConfirmClickListener, which reads tag back
 * from this fragment to report which question was confirmed.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.R;

public class YesNoDialogFragment extends DialogFragment {
	
	int tag;
	/**
	 * Read in onCreateDialog, so hideTitle only takes effect when called before the dialog is
	 * created.
	 */
	boolean titleHidden;

	/** Leaves the title area out of the dialog. */
	public final void hideTitle() {
		titleHidden = true;
	}

	/** The yes/no dialog uses the standard alert layout: nothing to choose. */
	public final void setYesNoLayout() {
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		String title = args.getString("title");
		String text = args.getString("text");
		tag = args.getInt("tag");
		String yesButton = getActivity().getString(R.string.yes);
		// The "yesButton" and "noButton" keys replace the default labels only when they are
		// present in the arguments.
		if (args.keySet().contains("yesButton")) yesButton = args.getString("yesButton");
		String noButton = getActivity().getString(R.string.no);
		if (args.keySet().contains("noButton")) noButton = args.getString("noButton");

		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (!titleHidden) builder.setTitle(title);
		builder.setMessage(text);
		
		DialogInterface.OnClickListener positiveClickListener = new ConfirmClickListener(this, 0);
		builder.setPositiveButton(yesButton, positiveClickListener);
		DialogInterface.OnClickListener negativeClickListener = new ConfirmClickListener(this, 1);
		builder.setNegativeButton(noButton, negativeClickListener);
				
		AlertDialog d = builder.create();
		
		return d;
	}

}
