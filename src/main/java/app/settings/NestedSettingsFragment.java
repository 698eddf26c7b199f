package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.t0_2;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.c0_2;
import androidx.preference.n_2;
import androidx.preference.u_2;

import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.preferences.SettingsActivity;

import dialogs.TimeIntervalDialogFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * One fragment serves all four nested screens. nestedKey is read from the "NESTED_KEY" argument.
 * It picks the layout in L() and the branch taken in every other method.
 */
public class NestedSettingsFragment extends u_2
        implements SharedPreferences.OnSharedPreferenceChangeListener, n_2 {
    private Preference detectorTypePref;
    private Preference serialPref;
    private Preference firmwarePref;
    private Preference sensitivityPref;
    private Preference addrPref;
    private Preference trackTimePref;
    private Preference trackDistancePref;
    NestedSettingsListener settingsListener;
    // 1 - detector, 2 - test types, 3 - tracks, 4 - database
    int nestedKey;


    @Override
    public final void J(Activity activity) {
        super.J(activity);
        try {
            settingsListener = (NestedSettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnSettingsNestedFragmentListener");
        }
    }

    @Override
    public final void L(Bundle savedInstanceState) {
        super.L(savedInstanceState);
        // Any value other than 1 to 4 loads no layout and leaves every preference field null.
        nestedKey = p().getInt("NESTED_KEY");
        switch (nestedKey) {
            case 1 : L0(R.xml.preferences_detector);
                o().setTitle(R.string.detector);
                detectorTypePref = N0("detectorType");
                serialPref = N0("serial");
                firmwarePref = N0("firmware");
                sensitivityPref = N0("sensitivity");
                addrPref = N0("addr");
                // On the detector screen only clearDetector is given this fragment. The other
                // entries only show stored values, filled in X().
                Preference clearDetector = N0("clearDetector");
                clearDetector.Z(this);
                break;
            case 2 :
                L0(R.xml.preferences_tests);
                o().setTitle(R.string.testTypes);
                CheckBoxPreference testCsSpec=(CheckBoxPreference)N0("testCsSpec");
                CheckBoxPreference testCsSurf=(CheckBoxPreference)N0("testCsSurf");
                CheckBoxPreference testCsTr=(CheckBoxPreference)N0("testCsDER");
                CheckBoxPreference testCsLab=(CheckBoxPreference)N0("testCsLab");
                CheckBoxPreference testNorm=(CheckBoxPreference)N0("testNORMSpec");
                CheckBoxPreference testNormLab=(CheckBoxPreference)N0("testNORMLab");
                break;
            case 3 :
                L0(R.xml.preferences_tracks);
                o().setTitle(R.string.tracksSettings);
                CheckBoxPreference trackManual = (CheckBoxPreference)N0("trackManual");
                CheckBoxPreference trackTime = (CheckBoxPreference)N0("trackTime");
                CheckBoxPreference trackDistance = (CheckBoxPreference)N0("trackDistance");
                trackTimePref=N0("trackTimeVal");
                trackDistancePref=N0("trackDistanceVal");
                trackTimePref.Z(this);
                trackDistancePref.Z(this);
                break;
            case 4 :
                L0(R.xml.preferences_db);
                o().setTitle(R.string.dbManagement);
                Preference dbClearPref = N0("dbClear"); dbClearPref.Z(this);
                Preference dbBackupPref = N0("dbBackup"); dbBackupPref.Z(this);
                Preference dbRestorePref = N0("dbRestore"); dbRestorePref.Z(this);
                break;
        }
        SharedPreferences prefs = c0_2.b(o());
        // Changes to any key reach onSharedPreferenceChanged, which decides what to do from
        // nestedKey and the key name.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void X() {
        super.X();
        SharedPreferences prefs = c0_2.b(o());

        switch (nestedKey) {
            case 1 :
                String name = prefs.getString("name", "");
                String serial = prefs.getString("serial", "");
                String firmware = prefs.getString("firmware", "");
                float sensitivity = prefs.getFloat("sensitivity", 0);
                String addr = prefs.getString("addr","");
                String detectorType = "";
                // The detector type is the first word of the stored name, so "AB 12" becomes "AB".
                // A name without a space is used whole.
                int pos = name.indexOf(" ");
                if (pos==-1) pos=name.length();
                if (name!="") detectorType = name.substring(0, pos);

                detectorTypePref.b0(detectorType);
                serialPref.b0(serial);
                firmwarePref.b0(firmware);
                // Two decimals plus a trailing space, so 0.5 becomes "0.50 ". The decimal
                // separator follows the default locale.
                sensitivityPref.b0(String.format("%1.2f ", sensitivity));
                addrPref.b0(addr);
                break;
            case 2 :
                break;
            case 3 :
                // The defaults here (toggles true, time 60, distance 100) are repeated in
                // onSharedPreferenceChanged and f(). Change them in all three places together.
                boolean isTrackManual = prefs.getBoolean("trackManual", true);
                boolean isTrackTime = prefs.getBoolean("trackTime", true);
                boolean isTrackDistance = prefs.getBoolean("trackDistance", true);
                int trackTimeVal = prefs.getInt("trackTimeVal", 60);
                int trackDistanceVal = prefs.getInt("trackDistanceVal", 100);
                trackTimePref.T(isTrackTime);
                trackTimePref.b0(ServiceHelper.formatDuration(trackTimeVal));
                trackDistancePref.T(isTrackDistance);
                trackDistancePref.b0(ServiceHelper.formatMeters(o(), trackDistanceVal));
                break;
            case 4 :
                break;
        }
    }

    /**
     * Clears the stored detector identity and its labels. It then runs the "addr" branch of
     * onSharedPreferenceChanged directly, so the Cs and NORM shift and scale keys are reset in the
     * same step.
     */
    public final void resetDetectorSettings() {
        SharedPreferences prefs = c0_2.b(o());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("name", "");
        editor.putString("serial", "");
        editor.putString("firmware", "");
        editor.putFloat("sensitivity", 0);
        editor.putString("addr", "");
        // commit() stores the values synchronously, so the handler call below already reads the
        // empty "addr".
        editor.commit();
        detectorTypePref.b0("");
        serialPref.b0("");
        firmwarePref.b0("");
        addrPref.b0("");
        onSharedPreferenceChanged(prefs, "addr");
        t0_2 fm = o().F();
        fm.v0();
    }

    @Override
    public final void O0() {

    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // All branches write through this one editor and commit once at the end. Writing back a
        // value equal to the stored one does not notify listeners again, so this commit does not
        // call the method back for the same key.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (nestedKey) {
            case 1 :
                if (s.equals("addr")) {
                    String addr = sharedPreferences.getString("addr", "");
                    if (addr=="") {
                        // Unlinking clears the identity fields and resets both Cs and NORM to
                        // direction 0, step 0 and scale factor 1.025.
                        editor.putString("name", "");
                        editor.putString("serial", "");
                        editor.putString("firmware", "");
                        editor.putFloat("sensitivity", 0);
                        editor.putString("addr", "");
                        editor.putInt("shiftDirectionCs", 0);
                        editor.putInt("shiftStepCs", 0);
                        editor.putFloat("scaleFactorCs", (float)1.025);
                        editor.putInt("shiftDirectionNORM", 0);
                        editor.putInt("shiftStepNORM", 0);
                        editor.putFloat("scaleFactorNORM", (float)1.025);
                    }
                }
                break;
            case 2 :
                if (s.equals("testCsSpec")) editor.putBoolean("testCsSpec", sharedPreferences.getBoolean("testCsSpec",true));
                if (s.equals("testCsSurf")) editor.putBoolean("testCsSurf", sharedPreferences.getBoolean("testCsSurf",true));
                if (s.equals("testCsDER")) editor.putBoolean("testCsDER", sharedPreferences.getBoolean("testCsDER",true));
                if (s.equals("testCsLab")) editor.putBoolean("testCsLab", sharedPreferences.getBoolean("testCsLab",true));
                if (s.equals("testNORMSpec")) editor.putBoolean("testNORMSpec", sharedPreferences.getBoolean("testNORMSpec",true));
                if (s.equals("testNORMLab")) editor.putBoolean("testNORMLab", sharedPreferences.getBoolean("testNORMLab",true));
                break;
            case 3 :
                boolean isTrackTime, isTrackDistance;
                int trackTimeVal, trackDistanceVal;
                if (s.equals("trackManual")) editor.putBoolean("trackManual", sharedPreferences.getBoolean("trackManual", true));
                if (s.equals("trackTime")) {
                    isTrackTime = sharedPreferences.getBoolean("trackTime", true);
                    editor.putBoolean("trackTime", isTrackTime);
                    trackTimePref.T(isTrackTime);
                }
                if (s.equals("trackDistance")) {
                    isTrackDistance = sharedPreferences.getBoolean("trackDistance", true);
                    editor.putBoolean("trackDistance", isTrackDistance);
                    trackDistancePref.T(isTrackDistance);
                }
                if (s.equals("trackTimeVal")) {
                    trackTimeVal = sharedPreferences.getInt("trackTimeVal", 60);
                    editor.putInt("trackTimeVal", trackTimeVal);
                    trackTimePref.b0(ServiceHelper.formatDuration(trackTimeVal));
                }
                if (s.equals("trackDistanceVal")) {
                    trackDistanceVal = sharedPreferences.getInt("trackDistanceVal", 100);
                    editor.putInt("trackDistanceVal", trackDistanceVal);
                    if (F()) {
                        trackDistancePref.b0(ServiceHelper.formatMeters(o(), trackDistanceVal));
                    }
                }
                // Any change on the tracks screen, including trackManual, sets
                // "trackSettingsChanged" on the host activity's intent.
                if (F()) o().getIntent().putExtra("trackSettingsChanged", true);
                break;
            case 4 :
                break;
        }
        editor.commit();
    }

    @Override
    public final boolean f(Preference preference) {
        String s = preference.i();

        switch (nestedKey) {
            case 1 :
                if (s.equals("clearDetector")) {
                    NestedSettingsListener nsl = settingsListener;
                    String title = B(R.string.clear);
                    String text = B(R.string.clearAsk);
                    ((SettingsActivity) nsl).showSimpleYesNoDialog(1, title, text);
                }
                break;
            case 2 :
                break;
            case 3 :
                String title; String text;
                // The time interval is edited in a dialog fragment tagged "dialog_time_interval",
                // starting from the stored value (default 60). Distance uses showEditDialog with
                // the stored value as text (default 100).
                if (s.equals("trackTimeVal")) {
                    NestedSettingsListener nsl = settingsListener;
                    SharedPreferences prefs = c0_2.b(o());
                    title = B(R.string.trackRecordTimeVal);
                    t0_2 fm = ((SettingsActivity) nsl).F();
                    int time = prefs.getInt("trackTimeVal", 60);
                    TimeIntervalDialogFragment dialog = new TimeIntervalDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", title);
                    args.putInt("interval", time);
                    dialog.B0(args);
                    dialog.Y0(fm,"dialog_time_interval");
                }
                if (s.equals("trackDistanceVal")) {
                    NestedSettingsListener nsl = settingsListener;
                    SharedPreferences prefs = c0_2.b(o());
                    title = B(R.string.trackRecordDistanceVal); text = "";
                    int distanceVal = prefs.getInt("trackDistanceVal", 100);
                    ((SettingsActivity)nsl).showEditDialog(title, text, (byte) 1, String.valueOf(distanceVal), 0);
                }
                break;
            case 4 :
                Intent intent;
                if (s.equals("dbClear")) {
                    NestedSettingsListener nsl = settingsListener;
                    title = B(R.string.clear);
                    text = B(R.string.dbClearAsk);
                    ((SettingsActivity) nsl).showSimpleYesNoDialog(4, title, text);
                }
                if (s.equals("dbBackup")) {
                    // Backup asks the user to create a document named Virtuoso.db. Request code 1
                    // sends the result to the backup branch of I().
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Filter to only show results that can be "opened", such as a
                    // file (as opposed to a list of contacts or timezones)

                    // Create a file with the requested MIME type.
                    intent.setType("application/vnd.sqlite3");
                    intent.putExtra(Intent.EXTRA_TITLE, "Virtuoso.db");
                    o().startActivityForResult(intent, 1);
                }
                if (s.equals("dbRestore")) {
                    // Restore accepts any file type under request code 2. I() copies its bytes
                    // over Virtuoso.db as they are.
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    o().startActivityForResult(Intent.createChooser(intent,""), 2);
                }
                break;
        }
        return false;
    }

    @Override
    public final void I(int requestCode, int resultCode, Intent data) {
        // A cancelled picker returns here before data is read.
        if (resultCode != Activity.RESULT_OK) return;
        Uri uri = data.getData();
        File oldDBFile = null;
        Toast toast = null;

        // request codes: 1 - backup, 2 - restore
        switch (requestCode) {
            case 1 :
                // copy the database to the chosen document
                oldDBFile = o().getDatabasePath("Virtuoso.db");
                ReadableByteChannel rbc = null;
                WritableByteChannel wbc = null;
                try {
                    // The database is opened before the target document. If it is missing, dbNoDB
                    // is shown and the chosen document is never opened.
                    rbc = Channels.newChannel(new FileInputStream(oldDBFile));
                } catch (FileNotFoundException e) {
                    toast = Toast.makeText(o(), R.string.dbNoDB, 1);
                    toast.show();
                    return;
                }
                try {
                    wbc = Channels.newChannel(o().getContentResolver().openOutputStream(uri));
                } catch (FileNotFoundException e) {
                    toast = Toast.makeText(o(), R.string.dbNoSDFileWrite, 1);
                    toast.show();
                    return;
                }
                try {
                    // Bytes are read into a 4096-byte buffer. flip() exposes them for writing, and
                    // compact() keeps any bytes the channel did not take. For example, if 4096 are
                    // read and 3000 written, the remaining 1096 move to the front and the next
                    // read appends after them. After end of stream, the last flip and loop drain
                    // what is left.
                    ByteBuffer buf = ByteBuffer.allocateDirect(4096);
                    while (rbc.read(buf) != -1) {
                        buf.flip();
                        wbc.write(buf);
                        buf.compact();
                    }
                    buf.flip();
                    while(buf.hasRemaining()) wbc.write(buf);
                } catch (Exception ex) {
                    toast = Toast.makeText(o(), R.string.dbBackupFail, 0);
                    toast.show();
                    return;
                } finally {
                    try {
                        rbc.close();
                        wbc.close();
                    } catch (IOException e) {
                    }
                }
                toast = Toast.makeText(o(), R.string.dbBackupSuccess, 0);
                toast.show();
                break;
            case 2 :
                oldDBFile = o().getDatabasePath("Virtuoso.db");
                rbc = null;
                wbc = null;
                try {
                    // The chosen source is opened first. An unreadable choice therefore returns
                    // before FileOutputStream truncates the existing database file.
                    rbc = Channels.newChannel(o().getContentResolver().openInputStream(uri));
                } catch (FileNotFoundException e) {
                    toast = Toast.makeText(o(), R.string.dbNoDBSD, 1);
                    toast.show();
                    return;
                }
                try {
                    // From this point Virtuoso.db is emptied and rewritten in place. A failed copy
                    // leaves it holding only the bytes written so far.
                    wbc = Channels.newChannel(new FileOutputStream(oldDBFile));
                } catch (FileNotFoundException e) {
                    toast = Toast.makeText(o(), R.string.dbRestoreFail, 0);
                    toast.show();
                    return;
                }
                try {
                    ByteBuffer buf = ByteBuffer.allocateDirect(4096);
                    while (rbc.read(buf) != -1) {
                        buf.flip();
                        wbc.write(buf);
                        buf.compact();
                    }
                    buf.flip();
                    while(buf.hasRemaining()) wbc.write(buf);
                } catch (Exception ex) {
                    toast = Toast.makeText(o(), R.string.dbRestoreFail, 0);
                    toast.show();
                    return;
                } finally {
                    try {
                        rbc.close();
                        wbc.close();
                    } catch (IOException e) {
                    }
                }
                toast = Toast.makeText(o(), R.string.dbRestoreSuccess, 0);
                toast.show();
                break;
        }
     }

}
