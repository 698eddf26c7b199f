/*
 * Lets the user pick a time interval as hours, minutes and seconds with plus and minus buttons.
 * The incoming "interval" in seconds is split into the three fields. Each button edits one field
 * and redraws its label, and on OK IntervalDialogListener reads the fields back to rebuild and
 * store the total.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.AutoRepeatImageView;

public class TimeIntervalDialogFragment extends DialogFragment implements View.OnClickListener {
	
	/**
	 * Read by IntervalDialogListener on OK to rebuild the total in seconds.
	 */
	int hours;
	int minutes;
	int seconds;
	
	TextView hrValue;
	TextView minValue;
	TextView secValue;
	
	AutoRepeatImageView hrPlus;
	AutoRepeatImageView hrMinus;
	AutoRepeatImageView minPlus;
	AutoRepeatImageView minMinus;
	AutoRepeatImageView secPlus;
	AutoRepeatImageView secMinus;
	
	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		
	    super.onActivityCreated(savedInstanceState);
	    // requireDialog() returns the dialog from onCreateDialog, which has already run; the soft
	    // input mode asks for the keyboard to be visible.
	    requireDialog().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	public final Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Bundle args = getArguments();
		String title = args.getString("title");
		int interval = args.getInt("interval");
		// Splits the seconds into h, min and s: 3725 gives 1 h with 125 left over, then 2 min and
		// 5 s.
		hours = interval / 3600;
		interval = interval - hours * 3600;
		minutes = interval / 60;
		seconds = interval - minutes * 60;
				
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.dialog_time_interval, null);
		builder.setView(v);
		
		hrPlus = (AutoRepeatImageView) v.findViewById(R.id.hrPlus);
		hrMinus = (AutoRepeatImageView) v.findViewById(R.id.hrMinus);
		minPlus = (AutoRepeatImageView) v.findViewById(R.id.minPlus);
		minMinus = (AutoRepeatImageView) v.findViewById(R.id.minMinus);
		secPlus = (AutoRepeatImageView) v.findViewById(R.id.secPlus);
		secMinus = (AutoRepeatImageView) v.findViewById(R.id.secMinus);
		hrValue = (TextView) v.findViewById(R.id.hrVal);
		minValue = (TextView) v.findViewById(R.id.minVal);
		secValue = (TextView) v.findViewById(R.id.secVal);
		
		hrPlus.setOnClickListener(this);
		hrMinus.setOnClickListener(this);
		minPlus.setOnClickListener(this);
		minMinus.setOnClickListener(this);
		secPlus.setOnClickListener(this);
		secMinus.setOnClickListener(this);
		
		// The labels must be filled here, since they only change again on a button click.
		updateHours();
		updateMinutes();
		updateSeconds();
		
		DialogInterface.OnClickListener okListener = new IntervalDialogListener(this, 0);
		builder.setPositiveButton(getActivity().getString(R.string.OK), okListener);
		DialogInterface.OnClickListener cancelListener = new IntervalDialogListener(this, 1);
		builder.setNegativeButton(getActivity().getString(R.string.cancel), cancelListener);
		
		AlertDialog d = builder.create();
		
		return d;
	}
	
	/**
	 * Each update method writes its field to its label as a plain decimal number; onClick calls
	 * the matching one after every change.
	 */
	final void updateHours() {

		hrValue.setText(Integer.toString(hours));
	}
	
	final void updateMinutes() {

		minValue.setText(Integer.toString(minutes));
	}
	
	final void updateSeconds() {

		secValue.setText(Integer.toString(seconds));
	}

	@Override
	public final void onClick(View v) {
		
		switch (v.getId()) {
			// Minus buttons stop at 0 rather than wrapping.
			case R.id.hrMinus:
				if (hours > 0 ) hours--;
				updateHours();
				break;
			case R.id.hrPlus:
				// hours only cycle between 0 and 1
				if (++hours > 1) hours = 0;
				updateHours();
				break;
			case R.id.minMinus:
				if (minutes > 0 ) minutes--;
				updateMinutes();
				break;
			case R.id.minPlus:
				// Plus wraps past 59 back to 0, so pressing plus at 59 shows 0 without carrying
				// into hours.
				if (++minutes > 59) minutes = 0;
				updateMinutes();
				break;
			case R.id.secMinus:
				if (seconds > 0 ) seconds--;
				updateSeconds();
				break;
			case R.id.secPlus:
				if (++seconds > 59) seconds = 0;
				updateSeconds();
				break;
		}
	}

}
