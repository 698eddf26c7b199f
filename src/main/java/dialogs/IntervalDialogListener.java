/*
 * Handles buttons for the time-interval dialog and the OK-only dialog, with action choosing the
 * behaviour. Saving converts the picked time to seconds and rejects values over one hour with a
 * toast; otherwise it stores the result under "trackTimeVal" and notifies the nested settings
 * fragment.
 */
package dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.preferences.SettingsActivity;

import app.settings.NestedSettingsFragment;

final class IntervalDialogListener implements DialogInterface.OnClickListener {
	
	/**
	 * Typed as DialogFragment because ConfirmDialogFragment also uses this class; only action 0
	 * casts it to TimeIntervalDialogFragment.
	 */
	final DialogFragment fragment;
	// 0 = save the time interval, 1 = cancel, anything else = do nothing
	public final int action;
	
	public IntervalDialogListener(DialogFragment f, int a){

		action = a;
		fragment = f;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
		switch (action) {
			default:
				break;
			case 1:
				dialog.dismiss();
				break;
			case 0: {
				TimeIntervalDialogFragment f = (TimeIntervalDialogFragment) fragment;
				TimeIntervalDialogHost listener = (TimeIntervalDialogHost) f.getActivity();
				// For example, 0 h 2 min 5 s gives 125, while 1 h 0 min 1 s gives 3601, which the
				// next line rejects.
				int interval = 3600 * f.hours + 60 * f.minutes + f.seconds;
				SettingsActivity sa = (SettingsActivity) listener;
				if (interval > 3600) Toast.makeText(sa, sa.getText(R.string.intervalMaxAlert), Toast.LENGTH_LONG).show();
				else {
					NestedSettingsFragment fr = (NestedSettingsFragment) sa.getSupportFragmentManager().findFragmentByTag("settings_nested");
		            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(fr.getActivity());
		            SharedPreferences.Editor editor = preferences.edit();
			        editor.putInt("trackTimeVal", interval);
					editor.commit();
					fr.onSharedPreferenceChanged(preferences, "trackTimeVal");
				}
				// Reached on both branches, so a rejected interval also closes the dialog without
				// saving.
				dialog.dismiss();
				break;
			}
		}
	}

}
