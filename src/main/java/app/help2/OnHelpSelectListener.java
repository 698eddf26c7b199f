package app.help2;

/**
 * Mandatory callback interface for receiving event on activities holding Help fragments.
 * 
 */
public interface OnHelpSelectListener
{
	/**
	 * Callback method to be called when the help fragment resumes and the service state check returns a non-empty result.
	 * 
	 */
	void onHelpSelected();
}
