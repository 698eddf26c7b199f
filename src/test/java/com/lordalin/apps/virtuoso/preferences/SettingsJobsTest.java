/*
 * Robolectric tests that drive the settings screen as a user would: they open it from the start
 * screen's menu, click preferences by fragment tag and key, and answer dialogs found by their
 * fragment tags. They then check shared preferences, toasts, the database file and launched
 * activities. The linked detector lives in static fields of ServiceHelper; tests set them through
 * connect() and openSettings, and tearDown clears them so no test sees another's service. Each UI
 * step is followed by idling the main looper so that queued fragment transactions and dialogs
 * exist before the assertions run.
 */
package com.lordalin.apps.virtuoso.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.StartupActivity;
import com.lordalin.apps.virtuoso.dataManage.DataManageActivity;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;
import com.lordalin.apps.virtuoso.test.TestTypeActivity;
import com.lordalin.apps.virtuoso.track.TrackSession;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import app.comm.CommService;
import app.comm.ServiceHelper;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Default shared preferences of the test application, which the screen reads when it is built.
     * Tests seed keys with commit(), which writes synchronously, before calling openSettings so
     * the values are already there.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Stops any polling the service started, then clears both static fields so the next test
        // starts with no service and no firmware answer.
        if (ServiceHelper.service != null) ServiceHelper.service.stopPolling();
        ServiceHelper.service = null;
        ServiceHelper.firmwareVersion = null;
    }

    /** The service the connect screens leave once a detector is linked; answered = it sent its info. */
    private CommService connected;

    /**
     * Builds a CommService at stage 2 and uses firmwareVersion to record whether the detector
     * answered: "1.7" when answered, null otherwise. It only fills the connected field;
     * openSettings or the caller puts it into ServiceHelper.service.
     */
    private CommService connect(boolean answered) {
        connected = new CommService(RuntimeEnvironment.getApplication());
        connected.setStage((byte) 2);
        ServiceHelper.firmwareVersion = answered ? "1.7" : null;
        return connected;
    }

    private static void idle() {
        // Runs everything posted to the main looper, so clicks that post fragment transactions or
        // dialog shows take effect before the caller checks state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings as the user reaches it: the start screen's options menu. */
    private SettingsActivity openSettings() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // connected stays null unless connect() ran earlier in the same test, so by default the
        // settings screen sees no service.
        ServiceHelper.service = connected;
        assertTrue(shadowOf(startup).clickMenuItem(Menu.FIRST + 2));
        Intent next = shadowOf(startup).getNextStartedActivity();
        // Starts the settings activity with the exact intent the menu click produced, so any
        // extras the start screen adds are kept.
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        idle();
        return activity;
    }

    private static Preference pref(SettingsActivity a, String tag, String key) {
        // "settings" is the top-level preference fragment and "settings_nested" is the sub-screen
        // a click opens. findPreference returns null for an unknown key, and callers then fail
        // with a NullPointerException.
        PreferenceFragmentCompat f = (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag(tag);
        return f.findPreference(key);
    }

    private static void click(SettingsActivity a, String tag, String key) {
        pref(a, tag, key).performClick();
        idle();
    }

    private static Dialog dialog(SettingsActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag doubles as the failure message, so a missing dialog names itself.
        assertNotNull(tag, f);
        return f.getDialog();
    }

    private static void answer(SettingsActivity a, String tag, int button) {
        ((AlertDialog) dialog(a, tag)).getButton(button).performClick();
        idle();
    }

    /**
     * Depth-first search of a view tree that returns the first EditText found, or null when none
     * exists.
     */
    private static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void enterDistance(SettingsActivity a, String text) {
        click(a, "settings_nested", "trackDistanceVal");
        // Searches the dialog's whole decor view for the text field and does not look it up by a
        // layout id.
        EditText edit = findEdit(dialog(a, "dialog_edit").getWindow().getDecorView());
        edit.setText(text);
        // Sends the IME Done action rather than pressing a dialog button; that action is what
        // submits the value here.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    @Test
    public void detectorSummaryShowsStoredDetector() {
        // Seeds every detector key so each summary on the top screen and the nested screen has a
        // known value to compare.
        prefs.edit().putString("name", "AT6101 12345").putString("addr", "00:11:22:33:44:55")
                .putString("serial", "12345").putString("firmware", "1.7").putFloat("sensitivity", 0.5f).commit();
        SettingsActivity a = openSettings();
        assertEquals("AT6101 12345", pref(a, "settings", "detector").getSummary());
        click(a, "settings", "detector");
        // The expected type is the part of the stored name before the space, "AT6101" from "AT6101
        // 12345".
        assertEquals("AT6101", pref(a, "settings_nested", "detectorType").getSummary());
        assertEquals("12345", pref(a, "settings_nested", "serial").getSummary());
        assertEquals("1.7", pref(a, "settings_nested", "firmware").getSummary());
        // Expected text uses the same "%1.2f " pattern, with its trailing space, in the default
        // locale; 0.5f gives "0.50 " where the decimal separator is a dot.
        assertEquals(String.format("%1.2f ", 0.5f), pref(a, "settings_nested", "sensitivity").getSummary());
        assertEquals("00:11:22:33:44:55", pref(a, "settings_nested", "addr").getSummary());
    }

    @Test
    public void noDetectorShowsNotLinked() {
        // No detector keys are written, so the entry must show the not-linked text and stay
        // disabled.
        SettingsActivity a = openSettings();
        Preference detector = pref(a, "settings", "detector");
        assertEquals(a.getString(R.string.detectorNotLinked), detector.getSummary());
        assertFalse(detector.isEnabled());
    }

    @Test
    public void clearDetectorEmptiesPrefsAndResetsShifts() {
        // Shift values are seeded under both the Cs and NORM suffixes, so the assertions check
        // that clearing resets each set and not just one.
        prefs.edit().putString("name", "AT6101 1").putString("addr", "00:11:22:33:44:55")
                .putString("serial", "1").putFloat("sensitivity", 0.5f)
                .putInt("shiftDirectionCs", 1).putInt("shiftStepCs", 3).putFloat("scaleFactorCs", 1.5f)
                .putInt("shiftDirectionNORM", 1).putInt("shiftStepNORM", 2).putFloat("scaleFactorNORM", 1.1f).commit();
        SettingsActivity a = openSettings();
        click(a, "settings", "detector");
        click(a, "settings_nested", "clearDetector");
        answer(a, "dialog_yn", DialogInterface.BUTTON_POSITIVE);
        // Cleared strings are stored as empty strings, not removed; the default null would fail
        // these checks.
        assertEquals("", prefs.getString("addr", null));
        assertEquals("", prefs.getString("name", null));
        assertEquals("", prefs.getString("serial", null));
        // The read defaults of -1 and 0 differ from the expected values, so a key left unwritten
        // fails.
        assertEquals(0f, prefs.getFloat("sensitivity", -1), 0);
        assertEquals(0, prefs.getInt("shiftStepCs", -1));
        assertEquals(0, prefs.getInt("shiftDirectionNORM", -1));
        // Scale factors return to 1.025, not to zero like the steps and directions.
        assertEquals(1.025f, prefs.getFloat("scaleFactorCs", 0), 1e-6);
        assertEquals(1.025f, prefs.getFloat("scaleFactorNORM", 0), 1e-6);
        assertEquals(a.getString(R.string.detectorNotLinked), pref(a, "settings", "detector").getSummary());
    }

    @Test
    public void switchingTestOffHidesItOnTestTypeScreen() {
        SettingsActivity a = openSettings();
        click(a, "settings", "testTypes");
        // The switch reads as on by default, so one click stores false.
        click(a, "settings_nested", "testCsSurf");
        assertFalse(prefs.getBoolean("testCsSurf", true));
        // The test-type screen is built with an answered connection, and only the switched-off
        // test's text should be GONE.
        ServiceHelper.service = connect(true);
        TestTypeActivity types = Robolectric.buildActivity(TestTypeActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, types.findViewById(R.id.csSurfTestText).getVisibility());
        assertEquals(View.VISIBLE, types.findViewById(R.id.csSpecTestText).getVisibility());
    }

    @Test
    public void trackSwitchesAndIntervals() {
        SettingsActivity a = openSettings();
        click(a, "settings", "tracksSettings");
        click(a, "settings_nested", "trackTime");
        assertFalse(prefs.getBoolean("trackTime", true));
        // Turning the time switch off also disables the time interval entry.
        assertFalse(pref(a, "settings_nested", "trackTimeVal").isEnabled());
        click(a, "settings_nested", "trackManual");
        assertFalse(prefs.getBoolean("trackManual", true));

        // 20 is out of bounds: a toast appears and the key, read with default 100, is either still
        // unset or 100.
        enterDistance(a, "20");
        assertEquals(a.getString(R.string.distanceBoundsAlert), ShadowToast.getTextOfLatestToast());
        assertEquals(100, prefs.getInt("trackDistanceVal", 100));
        enterDistance(a, "250");
        assertEquals(250, prefs.getInt("trackDistanceVal", 0));
        assertEquals(ServiceHelper.formatMeters(a, 250), pref(a, "settings_nested", "trackDistanceVal").getSummary());
    }

    @Test
    public void timeIntervalOverAnHourIsRefused() {
        // Starts at exactly one hour (3600 s); one secPlus click makes 3601, which is refused and
        // leaves 3600 stored.
        prefs.edit().putInt("trackTimeVal", 3600).commit();
        SettingsActivity a = openSettings();
        click(a, "settings", "tracksSettings");
        click(a, "settings_nested", "trackTimeVal");
        dialog(a, "dialog_time_interval").findViewById(R.id.secPlus).performClick();
        answer(a, "dialog_time_interval", DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.intervalMaxAlert), ShadowToast.getTextOfLatestToast());
        assertEquals(3600, prefs.getInt("trackTimeVal", 0));

        // The reopened dialog starts from the stored 3600 s, shown as 1 h 0 min 0 s: hrMinus gives
        // 0, two minPlus clicks give 2 min, so 120 s is saved.
        click(a, "settings_nested", "trackTimeVal");
        Dialog d = dialog(a, "dialog_time_interval");
        d.findViewById(R.id.hrMinus).performClick();
        d.findViewById(R.id.minPlus).performClick();
        d.findViewById(R.id.minPlus).performClick();
        answer(a, "dialog_time_interval", DialogInterface.BUTTON_POSITIVE);
        assertEquals(120, prefs.getInt("trackTimeVal", 0));
        assertEquals(ServiceHelper.formatDuration(120), pref(a, "settings_nested", "trackTimeVal").getSummary());
    }

    @Test
    public void trackChangeWhileRecordingAsksToApplyLater() throws Exception {
        CommService service = connect(true);
        service.tracker = new TrackSession();
        // Sets the tracker's private state field to 1 through reflection; the test uses that value
        // for a session being recorded.
        Field state = TrackSession.class.getDeclaredField("state");
        state.setAccessible(true);
        state.setByte(service.tracker, (byte) 1);
        SettingsActivity a = openSettings();
        click(a, "settings", "tracksSettings");
        click(a, "settings_nested", "trackDistance");
        // Back after changing trackDistance must return to the top-level fragment and show the
        // apply-later toast instead of applying at once.
        a.onBackPressed();
        idle();
        assertEquals(a.getString(R.string.trackApplySettings), ShadowToast.getTextOfLatestToast());
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("settings"));
    }

    @Test
    public void databaseRefusedWhileConnected() {
        // connect(true) only fills the connected field; openSettings then installs it as the live
        // service.
        connect(true);
        SettingsActivity a = openSettings();
        click(a, "settings", "dbManagement");
        // With a connected service the nested database screen does not open; an OK dialog with the
        // disconnect message appears instead.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("settings_nested"));
        Dialog d = dialog(a, "dialog_ok");
        assertEquals(a.getString(R.string.disconnectRetry),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    /** Enabled with a detector of the calibrating type connected: CalibrJobsTest, through the stand-in. */
    @Test
    public void calibrationDisabledWithoutConnectedCalibratingDetector() {
        // The first screen has no service; the second has a connected service whose firmware is
        // null, meaning it never answered.
        assertFalse(pref(openSettings(), "settings", "calibration").isEnabled());
        connect(false);
        assertFalse(pref(openSettings(), "settings", "calibration").isEnabled());
    }

    @Test
    public void dataManagementOpensDataScreen() {
        SettingsActivity a = openSettings();
        click(a, "settings", "dataManagement");
        // This entry finishes the settings activity and starts DataManageActivity in its place.
        assertTrue(a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(DataManageActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void clearEmptiesSavedData() {
        VirtuosoDbHelper helper = new VirtuosoDbHelper(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("name", "reading");
        // A row is written and the helper closed, so the screen's own helper works with the
        // committed file.
        helper.getWritableDatabase().insert("gamma_result", null, cv);
        helper.closeDatabase();
        SettingsActivity a = openSettings();
        click(a, "settings", "dbManagement");
        click(a, "settings_nested", "dbClear");
        answer(a, "dialog_yn", DialogInterface.BUTTON_POSITIVE);
        // A fresh helper reads the file after the clear, so the count reflects what was stored on
        // disk.
        SQLiteDatabase db = new VirtuosoDbHelper(a).getReadableDatabase();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "gamma_result"));
        assertEquals(a.getString(R.string.dbClearSuccess), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupWritesAndRestoreReadsTheDatabase() throws Exception {
        VirtuosoDbHelper helper = new VirtuosoDbHelper(RuntimeEnvironment.getApplication());
        ContentValues cv = new ContentValues();
        cv.put("name", "kept");
        helper.getWritableDatabase().insert("gamma_result", null, cv);
        helper.closeDatabase();
        SettingsActivity a = openSettings();
        click(a, "settings", "dbManagement");

        click(a, "settings_nested", "dbBackup");
        // Backup only launches a create-document picker; the test answers it directly with request
        // code 1 and a Uri whose output stream is registered with the shadow content resolver.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        Uri doc = Uri.parse("content://documents/Virtuoso.db");
        ByteArrayOutputStream picked = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(doc, picked);
        a.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(doc));
        // The backup must be a byte-for-byte copy of the database file.
        byte[] saved = Files.readAllBytes(a.getDatabasePath("Virtuoso.db").toPath());
        assertTrue(Arrays.equals(saved, picked.toByteArray()));

        // A document that fails partway keeps the database as it was.
        click(a, "settings_nested", "dbRestore");
        // Takes the restore picker request off the started-activity queue; the test answers it
        // with request code 2.
        shadowOf(a).getNextStartedActivityForResult();
        // The stream yields the first 4096 bytes of the backup, then throws IOException on the
        // next read, so the restore fails partway.
        shadowOf(a.getContentResolver()).registerInputStream(doc, new SequenceInputStream(
                new ByteArrayInputStream(saved, 0, 4096), new InputStream() {
                    @Override public int read() throws IOException { throw new IOException("unplugged"); }
                }));
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(a.getString(R.string.dbRestoreFail), ShadowToast.getTextOfLatestToast());
        // The row count is still 1 after the failed restore, which shows the database kept its
        // prior contents.
        assertEquals(1, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "gamma_result"));

        // Deleting the row first drops the count to 0, so the count of 1 after the next restore
        // can only come from the restored file.
        helper.getWritableDatabase().delete("gamma_result", null, null);
        helper.closeDatabase();
        click(a, "settings_nested", "dbRestore");
        shadowOf(a).getNextStartedActivityForResult();
        // This time the stream holds the whole backup and reads without error.
        shadowOf(a.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream(saved));
        a.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(doc));
        assertEquals(a.getString(R.string.dbRestoreSuccess), ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = new VirtuosoDbHelper(a).getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "gamma_result"));
    }
}
