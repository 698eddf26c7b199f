/*
 * Shows a name-and-comment form for exporting data and keeps the data lists and target URI from
 * its arguments in fields. On OK, ExportFileListener reads the two text fields, the lists and the
 * URI from this fragment and passes them to the hosting activity's exportFile; Cancel only
 * dismisses.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.R;

import java.util.ArrayList;

public class ExportFileDialogFragment extends DialogFragment{
	
	EditText nameInput;
	EditText commentInput;
	/**
	 * Raw lists taken from the parcelable list arguments and handed to exportFile as they are.
	 */
	ArrayList tests;
	ArrayList trackPoints;
	ArrayList tracks;
	ArrayList gammaResults;
	Uri uri;
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		
	    super.onActivityCreated(savedInstanceState);
	    // Runs after onCreateDialog, so requireDialog() returns the dialog built there; it asks
	    // for the soft keyboard to be shown while the name field has focus.
	    requireDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		String name = args.getString("editText");
		tests = args.getParcelableArrayList("tests");
		trackPoints = args.getParcelableArrayList("trackPoints");
		tracks = args.getParcelableArrayList("tracks");
		gammaResults = args.getParcelableArrayList("gammaResults");
		// Expects the target URI as a string under the "uri" key.
		uri = Uri.parse(args.getString("uri"));
		
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_export_file, null);
		builder.setView(v);
		
		// Both fields are kept in the fragment so the listener can read their text when a button
		// is clicked.
		nameInput = (EditText) v.findViewById(R.id.name);
		nameInput.setText(name);
		nameInput.requestFocus();
		commentInput = (EditText) v.findViewById(R.id.comment);
				
		DialogInterface.OnClickListener positiveClickListener = new ExportFileListener(this, 0);
		builder.setPositiveButton(getActivity().getString(R.string.OK), positiveClickListener);
		DialogInterface.OnClickListener negativeClickListener = new ExportFileListener(this, 1);
		builder.setNegativeButton(getActivity().getString(R.string.cancel), negativeClickListener);
		
		AlertDialog d = builder.create();
		
		return d;
	}

}
