package dialogs;

/**
 * Implemented by YesNoDialogFragment's getActivity(). The tag identifies which question was confirmed.
 */
public interface ConfirmCallback {
	
	void onConfirm(int tag);
	void onCancel();
}
