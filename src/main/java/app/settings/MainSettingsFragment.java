package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.c0_2;
import androidx.preference.n_2;
import androidx.preference.u_2;

import app.comm.Detector;
import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.calibr.StartCalibrActivity;
import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;
import com.lordalin.apps.virtuoso.preferences.SettingsActivity;

/**
 * Top-level settings screen. Each entry either opens a nested screen numbered 1 to 4 through the
 * host SettingsActivity, or finishes that activity and starts another one.
 */
public class MainSettingsFragment extends u_2 implements n_2 {
    private Preference detectorPref;
    private Preference testTypesPref;
    private Preference tracksPref;
    private Preference dataPref;
    private Preference dbPref;
    private Preference calibrationPref;
    SettingsListener settingsListener;

    @Override
    public final void J(Activity activity) {
        super.J(activity);
        try {
            // The host must implement SettingsListener. f() also casts the same listener to
            // SettingsActivity, so any other host that passes this check still fails there.
            settingsListener = (SettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnSettingsFragmentListener");
        }
    }

    @Override
    public final void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        L0(R.xml.preferences);
        detectorPref = N0("detector");
        testTypesPref = N0("testTypes");
        tracksPref = N0("tracksSettings");
        dataPref = N0("dataManagement");
        dbPref = N0("dbManagement");
        calibrationPref = N0("calibration");

        detectorPref.Z(this);
        testTypesPref.Z(this);
        tracksPref.Z(this);
        dataPref.Z(this);
        dbPref.Z(this);
        // calibration is only available while a detector of type 2 is connected (state 2)
        if (ServiceHelper.service != null && ServiceHelper.service.getState()==2 &&
                ServiceHelper.service.getDetectorType()==2) calibrationPref.Z(this);
            else calibrationPref.T(false);
    }

    @Override
    public final void X() {
        super.X();
        o().setTitle(R.string.titlePrefs);
        SharedPreferences prefs = c0_2.b(o());
        String addr = prefs.getString("addr", "");
        String name = prefs.getString("name", "");
        if (addr=="") {
            detectorPref.T(false);
            detectorPref.b0(B(R.string.detectorNotLinked));
        } else {
            detectorPref.T(true);
            detectorPref.b0(name);
        }
        // Selecting calibration in f() stores a new Detector here. It is released and cleared
        // whenever this screen runs X() again, so the registry does not outlive the calibration
        // flow.
        if (ServiceHelper.sensorRegistry!=null) {
            ServiceHelper.sensorRegistry.release();
            ServiceHelper.sensorRegistry =  null;
        }
    }

    @Override
    public final void O0() {

    }

    @Override
    public final boolean f(Preference preference) {
        String s = preference.i();
        // These keys match the ones looked up in L(). The numbers passed to showNestedSettings are
        // read as nestedKey by NestedSettingsFragment: 1 detector, 2 test types, 3 tracks, 4
        // database.
        if (s.equals("detector")) {
            ((SettingsActivity) settingsListener).showNestedSettings(1);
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
            // The settings activity is finished before the new activity starts, so Back from data
            // management does not return to settings.
            SettingsActivity activity = (SettingsActivity)settingsListener;
            activity.finish();
            Intent intent = new Intent();
            intent.setClass(activity, DataManageActivity.class);
            activity.startActivity(intent);
            return true;
        }
        if (s.equals("dbManagement")) {
            // Database management is refused while the service is in state 2, the same state
            // calibration needs. Only the disconnectRetry dialog is shown, and the nested screen
            // does not open.
            if (ServiceHelper.service!=null && ServiceHelper.service.getState()==2) {
                String title="";
                String text=B(R.string.disconnectRetry);
                ((SettingsActivity)settingsListener).showOkDialog(title, text);
                return false;
            }
            ((SettingsActivity) settingsListener).showNestedSettings(4);
            return true;
        }
        if (s.equals("calibration")) {
            SettingsActivity activity = (SettingsActivity)settingsListener;
            activity.finish();
            // Order: the registry is created, the service is set to status 3 and phase 1, polling
            // starts, and only then is the calibration activity launched.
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
