/*
 * Forwards a yes/no dialog's button click to the ConfirmCallback returned by the fragment's
 * getActivity(). The action picks the branch, and the fragment supplies the question tag.
 */
package dialogs;

import android.content.DialogInterface;

final class ConfirmClickListener implements DialogInterface.OnClickListener {
	
	final YesNoDialogFragment fragment;
	// 0 = yes, anything else = no
	public final int action;
	
	public ConfirmClickListener(YesNoDialogFragment f, int a){
		
		action = a;
		fragment = f;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		switch (action) {
			default: {
				ConfirmCallback listener = (ConfirmCallback) fragment.getActivity();
				listener.onCancel();
				break;
			}
			case 0: {
				// Read at click time, after YesNoDialogFragment has set tag in onCreateDialog.
				int tag = fragment.tag;
				ConfirmCallback listener = (ConfirmCallback) fragment.getActivity();
				listener.onConfirm(tag);
				break;
			}
		}
	}

}
