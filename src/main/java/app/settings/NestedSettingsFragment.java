/*
 * Shows one of four nested settings screens (detector details, test types, track recording,
 * database), chosen by an argument, and keeps shared preferences and the visible summaries in
 * step. onCreate loads the matching XML, wires click handlers and registers for preference
 * changes, and onResume fills summaries from stored values. onSharedPreferenceChanged writes
 * values back and wipes detector data when the address is cleared, and onPreferenceClick opens
 * dialogs or document pickers. onActivityResult copies the database file out to, or in from, the
 * picked document. resetDetectorSettings clears the linked detector and pops this screen off the
 * back stack.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceFragmentCompat;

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
 * It picks the layout in onCreate() and the branch taken in every other method.
 */
public class NestedSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {
    /**
     * These fields are filled only for the screen that uses them: detector fields for key 1 and
     * track fields for key 3. They stay null otherwise, so code touching them must stay inside the
     * matching nestedKey branch.
     */
    private Preference detectorTypePref;
    private Preference serialPref;
    private Preference firmwarePref;
    private Preference sensitivityPref;
    private Preference addrPref;
    private Preference trackTimePref;
    private Preference trackDistancePref;
    /**
     * The host activity is set in onAttach. Click handlers cast it to SettingsActivity to reach
     * its dialog methods.
     */
    NestedSettingsListener settingsListener;
    // 1 - detector, 2 - test types, 3 - tracks, 4 - database
    int nestedKey;


    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not a NestedSettingsListener fails here with a message naming it,
            // before any screen is built.
            settingsListener = (NestedSettingsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity
                    + " must implement OnSettingsNestedFragmentListener");
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null. A missing NESTED_KEY yields 0, which matches no case,
        // so no preferences are loaded but the change listener is still registered.
        nestedKey = getArguments().getInt("NESTED_KEY");
        switch (nestedKey) {
            case 1 : addPreferencesFromResource(R.xml.preferences_detector);
                getActivity().setTitle(R.string.detector);
                detectorTypePref = findPreference("detectorType");
                serialPref = findPreference("serial");
                firmwarePref = findPreference("firmware");
                sensitivityPref = findPreference("sensitivity");
                addrPref = findPreference("addr");
                // On the detector screen only clearDetector is given this fragment. The other
                // entries only show stored values, filled in onResume().
                Preference clearDetector = findPreference("clearDetector");
                clearDetector.setOnPreferenceClickListener(this);
                break;
            case 2 :
                addPreferencesFromResource(R.xml.preferences_tests);
                getActivity().setTitle(R.string.testTypes);
                CheckBoxPreference testCsSpec=(CheckBoxPreference)findPreference("testCsSpec");
                CheckBoxPreference testCsSurf=(CheckBoxPreference)findPreference("testCsSurf");
                CheckBoxPreference testCsTr=(CheckBoxPreference)findPreference("testCsDER");
                CheckBoxPreference testCsLab=(CheckBoxPreference)findPreference("testCsLab");
                CheckBoxPreference testNorm=(CheckBoxPreference)findPreference("testNORMSpec");
                CheckBoxPreference testNormLab=(CheckBoxPreference)findPreference("testNORMLab");
                break;
            case 3 :
                addPreferencesFromResource(R.xml.preferences_tracks);
                getActivity().setTitle(R.string.tracksSettings);
                CheckBoxPreference trackManual = (CheckBoxPreference)findPreference("trackManual");
                CheckBoxPreference trackTime = (CheckBoxPreference)findPreference("trackTime");
                CheckBoxPreference trackDistance = (CheckBoxPreference)findPreference("trackDistance");
                trackTimePref=findPreference("trackTimeVal");
                trackDistancePref=findPreference("trackDistanceVal");
                // On the tracks screen only the two value entries get click handlers. The three
                // toggles act through onSharedPreferenceChanged, which enables or disables these
                // entries.
                trackTimePref.setOnPreferenceClickListener(this);
                trackDistancePref.setOnPreferenceClickListener(this);
                break;
            case 4 :
                addPreferencesFromResource(R.xml.preferences_db);
                getActivity().setTitle(R.string.dbManagement);
                // All three database entries go to onPreferenceClick, where the key picks the
                // action.
                Preference dbClearPref = findPreference("dbClear"); dbClearPref.setOnPreferenceClickListener(this);
                Preference dbBackupPref = findPreference("dbBackup"); dbBackupPref.setOnPreferenceClickListener(this);
                Preference dbRestorePref = findPreference("dbRestore"); dbRestorePref.setOnPreferenceClickListener(this);
                break;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registering here lets edits made by checkboxes or host dialogs reach
        // onSharedPreferenceChanged, which updates the summaries of the current screen.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        switch (nestedKey) {
            case 1 :
                String name = prefs.getString("name", "");
                String serial = prefs.getString("serial", "");
                String firmware = prefs.getString("firmware", "");
                float sensitivity = prefs.getFloat("sensitivity", 0);
                String addr = prefs.getString("addr","");
                String detectorType = "";
                // The detector type shown is the stored name up to its first space, or the whole
                // name when it has none. For the name "AB 12" the type is "AB", and an empty name
                // gives an empty type.
                int pos = name.indexOf(" ");
                if (pos==-1) pos=name.length();
                if (!name.isEmpty()) detectorType = name.substring(0, pos);

                detectorTypePref.setSummary(detectorType);
                serialPref.setSummary(serial);
                firmwarePref.setSummary(firmware);
                // Sensitivity is shown with two decimals and a trailing space, so a stored 0 reads
                // "0.00 ". The default locale is used, so the decimal separator can vary.
                sensitivityPref.setSummary(String.format("%1.2f ", sensitivity));
                addrPref.setSummary(addr);
                break;
            case 2 :
                break;
            case 3 :
                // The defaults here (toggles true, time 60, distance 100) are repeated in
                // onSharedPreferenceChanged and onPreferenceClick. Change all three places together.
                boolean isTrackManual = prefs.getBoolean("trackManual", true);
                boolean isTrackTime = prefs.getBoolean("trackTime", true);
                boolean isTrackDistance = prefs.getBoolean("trackDistance", true);
                int trackTimeVal = prefs.getInt("trackTimeVal", 60);
                int trackDistanceVal = prefs.getInt("trackDistanceVal", 100);
                // Each value entry is enabled only while its toggle is on, so with trackTime off
                // the time value cannot be clicked.
                trackTimePref.setEnabled(isTrackTime);
                // With nothing stored, formatDuration is given 60 and formatMeters is given 100.
                trackTimePref.setSummary(ServiceHelper.formatDuration(trackTimeVal));
                trackDistancePref.setEnabled(isTrackDistance);
                trackDistancePref.setSummary(ServiceHelper.formatMeters(getActivity(), trackDistanceVal));
                break;
            case 4 :
                break;
        }
    }

    /**
     * Clears the stored detector identity and its summaries, committing synchronously so the reads
     * that follow see the empty address. It then calls the address-change handler directly, which
     * also resets the Cs and NORM calibration keys, and leaves the detector screen by popping the
     * back stack. It uses the detector fields, so it must only be called while nestedKey is 1.
     */
    public final void resetDetectorSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("name", "");
        editor.putString("serial", "");
        editor.putString("firmware", "");
        editor.putFloat("sensitivity", 0);
        editor.putString("addr", "");
        editor.commit();
        detectorTypePref.setSummary("");
        serialPref.setSummary("");
        firmwarePref.setSummary("");
        addrPref.setSummary("");
        onSharedPreferenceChanged(prefs, "addr");
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
    }

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // Each branch reads the changed key s and writes it back through this one editor. The
        // editor is committed once at the end, whether or not anything was put.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (nestedKey) {
            case 1 :
                if (s.equals("addr")) {
                    String addr = sharedPreferences.getString("addr", "");
                    // Clearing the address resets the Cs and NORM shift directions and steps to 0
                    // and their scale factors to 1.025, along with the detector identity. A
                    // non-empty address leaves every key as it is.
                    if (addr.isEmpty()) {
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
                // Each test toggle is written back with the value just read. The default true
                // applies only when the key is absent.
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
                    // Switching trackTime or trackDistance enables or disables the matching value
                    // entry at once, without waiting for onResume.
                    trackTimePref.setEnabled(isTrackTime);
                }
                if (s.equals("trackDistance")) {
                    isTrackDistance = sharedPreferences.getBoolean("trackDistance", true);
                    editor.putBoolean("trackDistance", isTrackDistance);
                    trackDistancePref.setEnabled(isTrackDistance);
                }
                if (s.equals("trackTimeVal")) {
                    trackTimeVal = sharedPreferences.getInt("trackTimeVal", 60);
                    editor.putInt("trackTimeVal", trackTimeVal);
                    trackTimePref.setSummary(ServiceHelper.formatDuration(trackTimeVal));
                }
                if (s.equals("trackDistanceVal")) {
                    trackDistanceVal = sharedPreferences.getInt("trackDistanceVal", 100);
                    editor.putInt("trackDistanceVal", trackDistanceVal);
                    // The distance summary is only updated while the fragment is added, because
                    // getActivity() is passed to formatMeters. The time summary is updated
                    // unconditionally.
                    if (isAdded()) {
                        trackDistancePref.setSummary(ServiceHelper.formatMeters(getActivity(), trackDistanceVal));
                    }
                }
                // Any change seen on the tracks screen, even to a key handled by no branch above,
                // sets the extra trackSettingsChanged to true on the host activity's intent.
                if (isAdded()) getActivity().getIntent().putExtra("trackSettingsChanged", true);
                break;
            case 4 :
                break;
        }
        editor.commit();
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        String s = preference.getKey();

        switch (nestedKey) {
            case 1 :
                // Clearing asks first: the host shows a yes/no dialog with id 1. Nothing is
                // cleared in this method.
                if (s.equals("clearDetector")) {
                    NestedSettingsListener nsl = settingsListener;
                    String title = getString(R.string.clear);
                    String text = getString(R.string.clearAsk);
                    ((SettingsActivity) nsl).showSimpleYesNoDialog(1, title, text);
                }
                break;
            case 2 :
                break;
            case 3 :
                String title; String text;
                if (s.equals("trackTimeVal")) {
                    NestedSettingsListener nsl = settingsListener;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    title = getString(R.string.trackRecordTimeVal);
                    FragmentManager fm = ((SettingsActivity) nsl).getSupportFragmentManager();
                    // The dialog is seeded with the stored interval, or 60 when none is stored,
                    // and shown under the tag dialog_time_interval through the host's fragment
                    // manager. The chosen value is not read back in this method.
                    int time = prefs.getInt("trackTimeVal", 60);
                    TimeIntervalDialogFragment dialog = new TimeIntervalDialogFragment();
                    Bundle args = new Bundle();
                    args.putString("title", title);
                    args.putInt("interval", time);
                    dialog.setArguments(args);
                    dialog.show(fm,"dialog_time_interval");
                }
                if (s.equals("trackDistanceVal")) {
                    NestedSettingsListener nsl = settingsListener;
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    title = getString(R.string.trackRecordDistanceVal); text = "";
                    // The distance is passed to the host's edit dialog as text, so the default
                    // gives "100". The byte 1 and the final 0 are passed as showEditDialog defines
                    // them.
                    int distanceVal = prefs.getInt("trackDistanceVal", 100);
                    ((SettingsActivity)nsl).showEditDialog(title, text, (byte) 1, String.valueOf(distanceVal), 0);
                }
                break;
            case 4 :
                Intent intent;
                // Database clearing also goes through a yes/no dialog, but with id 4, which tells
                // it apart from the detector dialog with id 1.
                if (s.equals("dbClear")) {
                    NestedSettingsListener nsl = settingsListener;
                    title = getString(R.string.clear);
                    text = getString(R.string.dbClearAsk);
                    ((SettingsActivity) nsl).showSimpleYesNoDialog(4, title, text);
                }
                if (s.equals("dbBackup")) {
                    // Backup asks the user to create a document named Virtuoso.db. Request code 1
                    // sends the result to the backup branch of onActivityResult().
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Filter to only show results that can be "opened", such as a
                    // file (as opposed to a list of contacts or timezones)

                    // Create a file with the requested MIME type.
                    intent.setType("application/vnd.sqlite3");
                    intent.putExtra(Intent.EXTRA_TITLE, "Virtuoso.db");
                    // startActivityForResult is called on the activity rather than the fragment.
                    // The result therefore arrives in the activity's onActivityResult, and this
                    // fragment's onActivityResult only runs if the host forwards it.
                    getActivity().startActivityForResult(intent, 1);
                }
                if (s.equals("dbRestore")) {
                    // Restore accepts any file type, request code 2. onActivityResult copies its bytes
                    // over Virtuoso.db as they are.
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // The picker is wrapped in a chooser with an empty title, and the chooser's
                    // result comes back under request code 2.
                    getActivity().startActivityForResult(Intent.createChooser(intent,""), 2);
                }
                break;
        }
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks return at once. On RESULT_OK, data must be non-null, because its Uri is
        // read without a check.
        if (resultCode != Activity.RESULT_OK) return;
        Uri uri = data.getData();
        File oldDBFile = null;
        Toast toast = null;

        // request codes: 1 - backup, 2 - restore
        switch (requestCode) {
            case 1 :
                // copy the database to the chosen document
                oldDBFile = getActivity().getDatabasePath("Virtuoso.db");
                ReadableByteChannel rbc = null;
                WritableByteChannel wbc = null;
                try {
                    rbc = Channels.newChannel(new FileInputStream(oldDBFile));
                } catch (FileNotFoundException e) {
                    toast = Toast.makeText(getActivity(), R.string.dbNoDB, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                try {
                    // openOutputStream on the picked Uri can throw FileNotFoundException, which is
                    // reported with its own toast.
                    wbc = Channels.newChannel(getActivity().getContentResolver().openOutputStream(uri));
                } catch (FileNotFoundException e) {
                    toast = Toast.makeText(getActivity(), R.string.dbNoSDFileWrite, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                try {
                    // Each pass reads up to 4096 bytes, flips the buffer to write them, then
                    // compacts it to keep any bytes the write left behind. After end of input, the
                    // final flip and loop drain what remains. For a 10000-byte file the reads
                    // bring 4096, 4096 and 1808 bytes, each written before the next read.
                    ByteBuffer buf = ByteBuffer.allocateDirect(4096);
                    while (rbc.read(buf) != -1) {
                        buf.flip();
                        wbc.write(buf);
                        buf.compact();
                    }
                    buf.flip();
                    while(buf.hasRemaining()) wbc.write(buf);
                } catch (Exception ex) {
                    toast = Toast.makeText(getActivity(), R.string.dbBackupFail, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                } finally {
                    // Both channels are closed in finally on every exit from the copy, including
                    // the failure return. A close error is ignored, so the toast still reflects
                    // the copy result.
                    try {
                        rbc.close();
                        wbc.close();
                    } catch (IOException e) {
                    }
                }
                toast = Toast.makeText(getActivity(), R.string.dbBackupSuccess, Toast.LENGTH_SHORT);
                toast.show();
                break;
            case 2 :
                oldDBFile = getActivity().getDatabasePath("Virtuoso.db");
                rbc = null;
                wbc = null;
                try {
                    // The chosen source is opened first. An unreadable choice therefore returns
                    // before the copy file beside the database is created.
                    rbc = Channels.newChannel(getActivity().getContentResolver().openInputStream(uri));
                } catch (FileNotFoundException e) {
                    toast = Toast.makeText(getActivity(), R.string.dbNoDBSD, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // The copy goes to a file beside Virtuoso.db, which replaces the database only
                // after the whole copy succeeded. A failed copy leaves the database as it was.
                File restoreFile = new File(oldDBFile.getPath() + ".restore");
                try {
                    // FileOutputStream creates or truncates the .restore file, so a leftover from
                    // an earlier attempt is overwritten.
                    wbc = Channels.newChannel(new FileOutputStream(restoreFile));
                } catch (FileNotFoundException e) {
                    toast = Toast.makeText(getActivity(), R.string.dbRestoreFail, Toast.LENGTH_SHORT);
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
                    // Only a failure during copying deletes the partial file. The finally block
                    // then still closes both channels.
                    restoreFile.delete();
                    toast = Toast.makeText(getActivity(), R.string.dbRestoreFail, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                } finally {
                    try {
                        rbc.close();
                        wbc.close();
                    } catch (IOException e) {
                    }
                }
                // The database is replaced by renaming the finished copy onto it. A failed rename
                // shows the failure toast and leaves the .restore file in place.
                if (!restoreFile.renameTo(oldDBFile)) {
                    toast = Toast.makeText(getActivity(), R.string.dbRestoreFail, Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                }
                toast = Toast.makeText(getActivity(), R.string.dbRestoreSuccess, Toast.LENGTH_SHORT);
                toast.show();
                break;
        }
     }

}
