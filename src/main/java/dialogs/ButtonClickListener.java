package dialogs;

import android.content.DialogInterface;

/**
 * Routes the exit dialog's three buttons to the ExitDialogListener returned by the fragment's getActivity().
 */
final class ButtonClickListener implements DialogInterface.OnClickListener {
	
	final ExitTestDialogFragment fragment;
	// 0 = exit button, 1 = cancel button, anything else = save button
	public final int action;
	
	public ButtonClickListener(ExitTestDialogFragment f, int a){

		action = a;
		fragment = f;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		switch (action) {
			case 1: {
				ExitDialogListener listener = (ExitDialogListener) fragment.getActivity();
				listener.onCancel();
				break;
			}
			case 0: {
				// exitTest chooses save over discard. It is read at click time, after onCreateDialog has
				// set it.
				boolean exitTest = fragment.exitTest;
				ExitDialogListener listener = (ExitDialogListener) fragment.getActivity();
				if(exitTest) listener.onSaveAndExit();
				else listener.onDiscardAndExit();
				break;
			}
			default: {
				boolean exitTest = fragment.exitTest;
				ExitDialogListener listener = (ExitDialogListener) fragment.getActivity();
				if(exitTest) listener.onSaveAndFinish();
				else listener.onDiscard();
				break;
			}
		}
	}
	
}
