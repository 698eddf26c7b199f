/*
 * Callback the host activity implements to receive entered text with its tag.
 */
package dialogs;

public interface TextInputListener {
	
	void onTextEntered(String s, int tag);

}
