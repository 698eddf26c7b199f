/*
 * Callback that tells a host activity which help section a contents fragment picked.
 */
package help;

public interface OnCsHelpTocSelectListener {
	void onSectionSelected(byte selectedHelpSection);
}
