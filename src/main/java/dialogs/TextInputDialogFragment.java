/*
 * Shows one text field built in code, with an optional title and message and no buttons. Pressing
 * the keyboard's Done action reports the typed text and the caller's tag to the host activity
 * through TextInputListener, then dismisses.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.R;

public class TextInputDialogFragment extends DialogFragment implements TextView.OnEditorActionListener {
	
	EditText input;
	/**
	 * Copied from the "tag" argument so the host can tell which question the text answers.
	 */
	int tag;
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		
	    super.onActivityCreated(savedInstanceState);
	    requireDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		String title = args.getString("title");
		String text = args.getString("text");

		// Title and text must not be null, since equals is called on them; a value equal to
		// R.string.empty leaves that part out of the dialog.
		boolean setTitle = !title.equals(getString(R.string.empty));
		boolean setText = !text.equals(getString(R.string.empty));
		
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		if (setTitle) builder.setTitle(title);
		if (setText) builder.setMessage(text);
		
		input = new EditText(getActivity());
		input.setId(0);
		tag = args.getInt("tag");
		byte editType = args.getByte("editType");
		// An "editType" of 1 gives decimal number input; any other value, including 0 when the key
		// is absent, gives plain text.
		input.setRawInputType(editType == 1 ? InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		String editText = args.getString("editText");
		input.setText(editText);
		input.requestFocus();
		input.setOnEditorActionListener(this);
		builder.setView(input);
				
		AlertDialog d = builder.create();
		
		return d;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		if (EditorInfo.IME_ACTION_DONE == actionId) {
	        // The host activity must implement TextInputListener, or this cast throws
	        // ClassCastException.
	        TextInputListener listener = (TextInputListener) getActivity();
	        // Reports the text together with the tag, then calls dismiss(). Returning true marks the
	        // action as handled.
	        listener.onTextEntered(input.getText().toString(), tag);
	        dismiss();
	        return true;
	    }
	    // Other editor actions return false and are left to the default handling.
	    return false;
	}

}
