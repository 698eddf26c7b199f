/*
 * Builds the top-level settings screen from a preference XML and sends clicks on its entries to a
 * nested screen of the host, to another activity, or into a detector calibration run. onAttach
 * stores the host as the listener, and onCreate looks up six entries and wires their clicks.
 * onResume refreshes the detector entry from shared preferences and releases any leftover
 * calibration Detector, and onPreferenceClick dispatches by key. State is shared through the
 * static ServiceHelper fields: service gates calibration and database management, and
 * sensorRegistry is set when calibration starts and cleared on resume.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;

import app.comm.Detector;
import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.calibr.StartCalibrActivity;
import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;
import com.lordalin.apps.virtuoso.preferences.SettingsActivity;

/**
 * Each entry is kept in its own field so that onResume can update the detector entry and onCreate
 * can disable calibration. Clicks come back to this fragment through the OnPreferenceClickListener
 * it implements.
 */
public class MainSettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceClickListener {
    private Preference detectorPref;
    private Preference testTypesPref;
    private Preference tracksPref;
    private Preference dataPref;
    private Preference dbPref;
    private Preference calibrationPref;
    SettingsListener settingsListener;

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement SettingsListener. onPreferenceClick also casts the listener to
            // SettingsActivity, so any other host that passes this check still fails there.
            settingsListener = (SettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnSettingsFragmentListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The entries are loaded here in onCreate, and onCreatePreferences is left empty. Every
        // findPreference call below depends on this call having run. A key missing from the XML
        // would leave its field null, and the setter call on it would then fail.
        addPreferencesFromResource(R.xml.preferences);
        detectorPref = findPreference("detector");
        testTypesPref = findPreference("testTypes");
        tracksPref = findPreference("tracksSettings");
        dataPref = findPreference("dataManagement");
        dbPref = findPreference("dbManagement");
        calibrationPref = findPreference("calibration");

        detectorPref.setOnPreferenceClickListener(this);
        testTypesPref.setOnPreferenceClickListener(this);
        tracksPref.setOnPreferenceClickListener(this);
        dataPref.setOnPreferenceClickListener(this);
        dbPref.setOnPreferenceClickListener(this);
        // calibration is only available while a detector of type 2 is connected (state 2)
        if (ServiceHelper.service != null && ServiceHelper.service.getStage()==2 &&
                ServiceHelper.service.getDetectorType()==2) calibrationPref.setOnPreferenceClickListener(this);
            else calibrationPref.setEnabled(false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.titlePrefs);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String addr = prefs.getString("addr", "");
        String name = prefs.getString("name", "");
        // An empty stored address means no detector is linked, so the entry is disabled and shows
        // the not-linked text. Otherwise the stored name becomes its summary.
        if (addr.isEmpty()) {
            detectorPref.setEnabled(false);
            detectorPref.setSummary(getString(R.string.detectorNotLinked));
        } else {
            detectorPref.setEnabled(true);
            detectorPref.setSummary(name);
        }
        // Choosing calibration in onPreferenceClick stores a new Detector. It is released and cleared
        // whenever this screen runs onResume again, so the registry does not outlive the calibration
        // flow.
        if (ServiceHelper.sensorRegistry!=null) {
            ServiceHelper.sensorRegistry.release();
            ServiceHelper.sensorRegistry =  null;
        }
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        String s = preference.getKey();
        // These keys match those looked up in onCreate. The numbers given to showNestedSettings are
        // read as nestedKey by NestedSettingsFragment: 1 detector, 2 test types, 3 tracks, 4
        // database.
        if (s.equals("detector")) {
            ((SettingsActivity) settingsListener).showNestedSettings(1);
            // The detector branch returns false, while the other navigation branches return true.
            // The nested screen is requested before either return.
            return false;
        }
        if (s.equals("testTypes")) {
            ((SettingsActivity) settingsListener).showNestedSettings(2);
            return true;
        }
        if (s.equals("tracksSettings")) {
            ((SettingsActivity) settingsListener).showNestedSettings(3);
            return true;
        }
        if (s.equals("dataManagement")) {
            SettingsActivity activity = (SettingsActivity)settingsListener;
            // The settings activity is finished before the data activity starts, so it is no
            // longer on the back stack beneath it.
            activity.finish();
            Intent intent = new Intent();
            intent.setClass(activity, DataManageActivity.class);
            activity.startActivity(intent);
            return true;
        }
        if (s.equals("dbManagement")) {
            // While the service reports stage 2, the database screen is refused. An OK dialog with
            // an empty title and the disconnectRetry text is shown, false is returned, and no
            // nested screen opens.
            if (ServiceHelper.service!=null && ServiceHelper.service.getStage()==2) {
                String title="";
                String text=getString(R.string.disconnectRetry);
                ((SettingsActivity)settingsListener).showOkDialog(title, text);
                return false;
            }
            ((SettingsActivity) settingsListener).showNestedSettings(4);
            return true;
        }
        if (s.equals("calibration")) {
            SettingsActivity activity = (SettingsActivity)settingsListener;
            activity.finish();
            // ServiceHelper.service is not null-checked here. The entry is only clickable when
            // onCreate saw a non-null service in stage 2 with detector type 2.
            ServiceHelper.sensorRegistry = new Detector();
            // start detector calibration
            Intent intent = new Intent();
            intent.setClass(activity, StartCalibrActivity.class);
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);
            ServiceHelper.service.startPolling();
            activity.startActivity(intent);
            return true;
        }
        return false;
    }
}
