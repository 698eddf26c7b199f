/*
 * Shows a form for naming and commenting a new track and keeps the "dt" argument as timestamp.
 * When OK is clicked, StartTrackListener reads both text fields and the timestamp from this
 * fragment; Cancel only dismisses.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.R;

public class StartTrackDialogFragment extends DialogFragment{
	
	EditText nameInput;
	EditText commentInput;
	/**
	 * Taken from the "dt" argument in onCreateDialog and passed on to startTrack.
	 */
	long timestamp;
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		
	    super.onActivityCreated(savedInstanceState);
	    // requireDialog() works here because onCreateDialog has already run; the keyboard is
	    // requested so the focused name field can be typed into at once.
	    requireDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		String name = args.getString("editText");
		timestamp = args.getLong("dt");
		
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_start_track, null);
		builder.setView(v);
		
		nameInput = (EditText) v.findViewById(R.id.name);
		// Prefilled with the "editText" argument, so a suggested name can be accepted as it is.
		nameInput.setText(name);
		nameInput.requestFocus();
		commentInput = (EditText) v.findViewById(R.id.comment);
				
		final DialogInterface.OnClickListener positiveClickListener = new StartTrackListener(this, 0);
		builder.setPositiveButton(getActivity().getString(R.string.OK), positiveClickListener);
		final DialogInterface.OnClickListener negativeClickListener = new StartTrackListener(this, 1);
		builder.setNegativeButton(getActivity().getString(R.string.cancel), negativeClickListener);
		
		AlertDialog d = builder.create();
		
		return d;
	}

}
