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

/**
 * Asks for a track name and comment. StartTrackListener checks the name against the track table.
 */
public class StartTrackDialogFragment extends DialogFragment{
	
	EditText nameInput;
	EditText commentInput;
	long timestamp;
	
	@Override
	public final void H(Bundle savedInstanceState) {
		
	    super.H(savedInstanceState);
	    Q0().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public final Dialog R0() {
		
		Bundle args = p();
		String name = args.getString("editText");
		// Stored for StartTrackListener; it is 0 if the dt key is missing.
		timestamp = args.getLong("dt");
		
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(o());
		
		LayoutInflater inflater = o().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_start_track, null);
		builder.p(v);
		
		// Prefilled from editText and focused, so the visible keyboard targets the name.
		nameInput = (EditText) v.findViewById(R.id.name);
		nameInput.setText(name);
		nameInput.requestFocus();
		commentInput = (EditText) v.findViewById(R.id.comment);
				
		final DialogInterface.OnClickListener positiveClickListener = new StartTrackListener(this, 0);
		builder.k(o().getString(R.string.OK), positiveClickListener);
		final DialogInterface.OnClickListener negaiveClickListener = new StartTrackListener(this, 1);
		builder.h(o().getString(R.string.cancel), negaiveClickListener);
		
		AlertDialog d = builder.a();
		
		return d;
	}

}
