package dialogs;

/**
 * Whatever the fragment's getActivity() returns must implement this, or button clicks throw
 * ClassCastException.
 */
public interface ExitDialogListener {
	
	void onCancel();
	void onSaveAndExit();
	void onDiscardAndExit();
	void onDiscard();
	void onSaveAndFinish();

}
