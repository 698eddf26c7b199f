/*
 * Robolectric tests that drive the data management screens the way a user reaches them, from the
 * start screen's menu through settings, against rows saveRows writes to the database before each
 * test. The static helpers chain together: openData builds each activity in turn, list opens one
 * list fragment and lays out its rows, and tap, select and answerYes act on those rows and on the
 * dialogs they raise. Each helper ends with idle, so work posted by a click has run before the
 * next assertion. Exports go to a folder that pick answers with FakeTree's in-memory documents,
 * which the export tests then read back.
 */
package com.lordalin.apps.virtuoso.dataManage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.StartupActivity;
import com.lordalin.apps.virtuoso.preferences.SettingsActivity;
import com.lordalin.apps.virtuoso.sqlite.GammaResult;
import com.lordalin.apps.virtuoso.sqlite.TestParams;
import com.lordalin.apps.virtuoso.sqlite.TestResult;
import com.lordalin.apps.virtuoso.sqlite.TrackParams;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.sqlite.TrackSettings;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import multichoice.MultiChoiceListener;

@RunWith(RobolectricTestRunner.class)
public class DataJobsTest {

    /**
     * Runs before every test, so each one sees two gamma readings, one test with a single result
     * and one track with two points; the helper is closed afterwards so the screens open the
     * database with their own helpers.
     */
    @Before
    public void saveRows() {
        Context c = RuntimeEnvironment.getApplication();
        VirtuosoDbHelper db = new VirtuosoDbHelper(c);
        // Reading B's -1 coordinates mean it has no location: the map and export tests below rely
        // on it giving no marker and no exportable data.
        db.insertGammaResult(gamma("Reading A", 50.45, 30.52));
        db.insertGammaResult(gamma("Reading B", -1, -1));

        TestParams tp = new TestParams();
        tp.setTitle("Milk");
        tp.setComment("");
        tp.setType((byte) 0);
        tp.setGeometry((byte) 1);
        tp.setVolume(2);
        tp.setDetectorSides((byte) 0);
        tp.setSerialNumber("123");
        tp.setStartDate(1000);
        tp.setStopDate(2000);
        tp.setLatitude(50.4);
        tp.setLongitude(30.5);
        tp.setAccuracy(5);
        ArrayList<TestResult> results = new ArrayList<>();
        results.add(new TestResult(12.5f, 1.5f, "Bq/kg", "csSpec"));
        db.insertTestParamsWithResults(tp, results);

        TrackParams track = new TrackParams();
        track.setName("Walk");
        track.setDescription("");
        track.setSerialNumber("123");
        track.setStartTime(1000);
        // The returned row id links the settings row to this track, and the settings id in turn
        // links each point to the settings.
        long trackId = db.insertTrackParams(track);
        TrackSettings settings = new TrackSettings();
        settings.setTrackId(trackId);
        settings.setTimeInterval(60);
        settings.setDistanceInterval(100);
        settings.setEnabled(true);
        long settingsId = db.insertTrackSettings(settings);
        // Two points: i = 0 gives Walk#1 at latitude 50.40 and time 1000, and i = 1 gives Walk#2
        // at 50.41 and time 1001; browseListsAndOpenDetails taps position 1 and expects Walk#2.
        for (int i = 0; i < 2; i++) {
            TrackPoint p = new TrackPoint();
            p.setName("Walk#" + (i + 1));
            p.setSettingsId(settingsId);
            p.setLocation(50.4 + i * 0.01, 30.5, 5, 1000 + i);
            p.setGamma(0.1f, (short) 10);
            p.setRecordType((byte) 0);
            p.setRecordValue(60);
            db.insertTrackPoint(p);
        }
        // The stats agree with the points just written: count 2, gamma 0.1 and last time 1001; the
        // tracks list later shows "Points: 2".
        db.updateTrackStats(trackId, 2, 0.1f, 1001);
        db.closeDatabase();
    }

    /**
     * Only title and coordinates vary between readings; accuracy follows the latitude, so a
     * reading without location (-1) also gets accuracy -1.
     */
    private static GammaResult gamma(String title, double lat, double lon) {
        GammaResult g = new GammaResult();
        g.setTitle(title);
        g.setComment("");
        g.setSerialNumber("123");
        g.setEndTime(1000);
        g.setDoseRate(0.12f);
        g.setIntensity((short) 20);
        g.setLatitude(lat);
        g.setLongitude(lon);
        g.setAccuracy(lat == -1 ? -1 : 5);
        return g;
    }

    /**
     * Runs every task posted to the paused main looper, so work a click posts, such as fragment
     * commits, dialogs and toasts, has run before the next check.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Start screen menu, Settings, Data management. */
    static DataManageActivity openData() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // The options item that starts SettingsActivity; the intent it started is what the
        // settings activity is built from.
        shadowOf(startup).clickMenuItem(Menu.FIRST + 2);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(startup).getNextStartedActivity()).setup().get();
        // The top-level preference fragment is found by its "settings" tag; clicking
        // dataManagement makes SettingsActivity start the data screen, whose intent is taken next.
        idle();
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag("settings"))
                .findPreference("dataManagement").performClick();
        DataManageActivity data = Robolectric.buildActivity(DataManageActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        idle();
        return data;
    }

    /**
     * Fails with the tag as message when no fragment holds it, so a wrong screen shows in the
     * failure instead of as a NullPointerException later.
     */
    static Fragment fragment(DataManageActivity a, String tag) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return f;
    }

    /**
     * Clicks the menu row with the given view id, waits for the list fragment, then lays out its
     * rows: without populateItems the ListView has no child views and getChildAt returns null in
     * tap and select.
     */
    static ListView list(DataManageActivity a, int row, String tag) {
        a.findViewById(row).performClick();
        idle();
        ListView lv = ((ListFragment) fragment(a, tag)).getListView();
        shadowOf(lv).populateItems();
        return lv;
    }

    /**
     * Passes the row's child view and the adapter's id, as a real touch would, so the fragment's
     * item click handler opens the detail fragment.
     */
    static void tap(ListView lv, int position) {
        lv.performItemClick(lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
        idle();
    }

    /**
     * Reads a TextView by id inside the fragment's own view, so the fragment must already be
     * created and shown.
     */
    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /** Long-presses the row first, checks the others, then picks the action-mode item. */
    static void select(ListFragment f, int item, int first, int... more) {
        ListView lv = f.getListView();
        // Long-pressing the first row through the list's own listener starts the multi-choice
        // action mode; the other rows are checked only afterwards so they join that mode's
        // selection, e.g. select(f, 10, 0, 1) takes both gamma readings.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(first), first, 0);
        for (int p : more) lv.setItemChecked(p, true);
        // The action mode is private to ListView, so reflection fetches it to hand to the
        // fragment's MultiChoiceListener together with a menu item carrying the action id.
        ActionMode mode = ReflectionHelpers.getField(lv, "mChoiceActionMode");
        ((MultiChoiceListener) f).onActionItemClicked(mode, new RoboMenuItem(item));
        idle();
    }

    /**
     * Presses the positive button of the AlertDialog held by the tagged DialogFragment; used for
     * the delete question and the export name dialog.
     */
    static void answerYes(DataManageActivity a, String tag) {
        DialogFragment d = (DialogFragment) fragment(a, tag);
        ((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void browseListsAndOpenDetails() {
        DataManageActivity a = openData();
        // Both readings from saveRows are listed; tapping the first opens its detail fragment.
        ListView gammas = list(a, R.id.dataGammaResults, "data_gamma_results");
        assertEquals(2, gammas.getCount());
        tap(gammas, 0);
        assertEquals("Reading A", text(fragment(a, "data_gamma_info"), R.id.name));

        // The first back press leaves the detail fragment and the second the list, so the next
        // list() can click a row of the data menu.
        a.onBackPressed();
        a.onBackPressed();
        idle();
        ListView tests = list(a, R.id.dataTestResults, "data_test_results");
        tap(tests, 0);
        assertEquals("Milk", text(fragment(a, "data_test_info"), R.id.name));

        a.onBackPressed();
        a.onBackPressed();
        idle();
        ListView tracks = list(a, R.id.dataTracks, "data_tracks");
        // the row adds ": " to its labels
        assertEquals("Points: 2", ((TextView) tracks.getChildAt(0).findViewById(R.id.pointsCount)).getText().toString());
        tap(tracks, 0);
        Fragment info = fragment(a, "data_track_info");
        assertEquals("Walk", text(info, R.id.name));
        // The track detail's points row opens a second list, of the track's points, laid out the
        // same way list() does it.
        info.getView().findViewById(R.id.pointsList).performClick();
        idle();
        ListView points = ((ListFragment) fragment(a, "data_points")).getListView();
        shadowOf(points).populateItems();
        assertEquals(2, points.getCount());
        tap(points, 1);
        assertEquals("Walk#2", text(fragment(a, "data_point_info"), R.id.name));
    }

    @Test
    public void editCommentOnlyWhenChanged() {
        DataManageActivity a = openData();
        tap(list(a, R.id.dataGammaResults, "data_gamma_results"), 0);
        Fragment info = fragment(a, "data_gamma_info");

        // Both passes set the same comment; toasts are reset at the start of each pass, so the
        // zero count after the loop covers only the second, unchanged edit, while the first edit
        // must have stored the text.
        for (String comment : new String[]{"near the gate", "near the gate"}) {
            ShadowToast.reset();
            // Menu item 6 of the detail fragment opens the dialog_edit text dialog.
            info.onOptionsItemSelected(new RoboMenuItem(6));
            idle();
            DialogFragment d = (DialogFragment) fragment(a, "dialog_edit");
            EditText edit = findEdit(d.getDialog().getWindow().getDecorView());
            edit.setText(comment);
            // The keyboard's done action submits the text without pressing a dialog button.
            edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
            idle();
        }
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("near the gate", text(info, R.id.comment));
        VirtuosoDbHelper db = new VirtuosoDbHelper(a);
        // Reading through a new helper shows the comment reached the database, not only the view.
        assertEquals("near the gate", db.getAllGammaResults().get(0).getComment());
    }

    /**
     * Depth-first search of a view tree for the first EditText in child order; returns null when
     * the tree holds none.
     */
    static EditText findEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    /**
     * The map fragment's first child fragment is the SupportMapFragment; its private map field is
     * read by reflection to list the markers placed on it.
     */
    static List<Marker> markers(DataManageActivity a) {
        Fragment map = fragment(a, "data_map");
        SupportMapFragment mf = (SupportMapFragment) map.getChildFragmentManager().getFragments().get(0);
        return ((GoogleMap) ReflectionHelpers.getField(mf, "map")).getMarkers();
    }

    @Test
    public void showSelectionOnMapOrNoData() {
        DataManageActivity a = openData();
        ListView tests = list(a, R.id.dataTestResults, "data_test_results");
        // The row's own map button shows that test alone: one marker, titled Milk, from the test's
        // saved coordinates.
        tests.getChildAt(0).findViewById(R.id.showOnMap).performClick();
        idle();
        assertEquals(1, markers(a).size());
        assertEquals("Milk", markers(a).get(0).getTitle());

        a.onBackPressed();
        a.onBackPressed();
        idle();
        list(a, R.id.dataGammaResults, "data_gamma_results");
        // Both readings are selected with action item 10, yet only Reading A gets a marker, since
        // Reading B was saved without a location.
        select((ListFragment) fragment(a, "data_gamma_results"), 10, 0, 1);
        assertEquals(1, markers(a).size());
        assertEquals("Reading A", markers(a).get(0).getTitle());

        // One back press leaves the map and returns to the gamma list, which is laid out again
        // before its rows are used.
        a.onBackPressed();
        idle();
        ListFragment f = (ListFragment) fragment(a, "data_gamma_results");
        shadowOf(f.getListView()).populateItems();
        // Selecting only Reading B leaves nothing with a location, so the same action gives the
        // no-data toast instead of a map.
        select(f, 10, 1);
        assertEquals(a.getString(R.string.exportErrorNoData), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteSelectedAfterQuestion() {
        DataManageActivity a = openData();
        list(a, R.id.dataGammaResults, "data_gamma_results");
        // Action item 9 asks a yes/no question first; only after the positive answer are both rows
        // gone and the deleted toast shown.
        select((ListFragment) fragment(a, "data_gamma_results"), 9, 0, 1);
        answerYes(a, "dialog_yn");
        assertEquals(0, ((ListFragment) fragment(a, "data_gamma_results")).getListAdapter().getCount());
        assertEquals(a.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());

        a.onBackPressed();
        idle();
        list(a, R.id.dataTracks, "data_tracks");
        // The same action on the single track and then the single test empties those lists; for
        // tests the database is checked as well.
        select((ListFragment) fragment(a, "data_tracks"), 9, 0);
        answerYes(a, "dialog_yn");
        assertEquals(0, ((ListFragment) fragment(a, "data_tracks")).getListAdapter().getCount());

        a.onBackPressed();
        idle();
        list(a, R.id.dataTestResults, "data_test_results");
        select((ListFragment) fragment(a, "data_test_results"), 9, 0);
        answerYes(a, "dialog_yn");
        assertEquals(0, ((ListFragment) fragment(a, "data_test_results")).getListAdapter().getCount());
        assertTrue(new VirtuosoDbHelper(a).getAllTests().isEmpty());
    }

    /** The folder picked for an export, handed back under the request code. */
    static void pick(DataManageActivity a, int requestCode) {
        // Registering the provider runs FakeTree.onCreate, which resets its documents to just the
        // root; it must happen before the result is delivered so the tree URI's authority
        // resolves.
        Robolectric.setupContentProvider(FakeTree.class, FakeTree.AUTHORITY);
        // The export first launches the folder picker; taking the intent both checks its action
        // and removes it from the queue.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        // Delivers the picker result under the request code the export used, with FakeTree's root
        // tree as the chosen folder.
        a.onActivityResult(requestCode, android.app.Activity.RESULT_OK, new Intent().setData(FakeTree.TREE));
        idle();
    }

    @Test
    public void exportTrackToKmz() throws Exception {
        DataManageActivity a = openData();
        list(a, R.id.dataTracks, "data_tracks");
        // Action item 8 on the track asks for a folder (request code 5), then shows
        // dialog_start_track with an editable file name; the name is read before confirming so the
        // written file can be found.
        select((ListFragment) fragment(a, "data_tracks"), 8, 0);
        pick(a, 5);
        DialogFragment d = (DialogFragment) fragment(a, "dialog_start_track");
        String name = findEdit(d.getDialog().getWindow().getDecorView()).getText().toString();
        answerYes(a, "dialog_start_track");
        assertEquals(a.getString(R.string.exportSuccessMsg1), ShadowToast.getTextOfLatestToast());
        // No document named without the extension is left in the folder; only the .kmz file holds
        // the export.
        assertFalse(FakeTree.docs.containsKey("root/" + name));
        // FakeTree ids join the parent id and the display name with a slash, so the file is at
        // root/<name>.kmz.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(FakeTree.file("root/" + name + ".kmz")));
        String kml = null;
        ArrayList<String> entries = new ArrayList<>();
        // Walks every zip entry, recording names and decoding the .kml entry as UTF-8 from the
        // stream positioned on it.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
            entries.add(e.getName());
            if (e.getName().endsWith(".kml")) kml = new String(zip.readAllBytes(), "UTF-8");
        }
        assertTrue(entries.toString(), entries.contains("marker_green.png"));
        assertTrue(kml, kml.contains("<name>Walk</name>"));
        assertTrue(kml, kml.contains("LineString"));
        // Splitting on the tag yields one more piece than there are Placemark elements; three are
        // expected for this track with two points.
        assertEquals(3, kml.split("<Placemark>").length - 1);
    }

    @Test
    public void exportWithoutLocationShowsNoData() {
        DataManageActivity a = openData();
        list(a, R.id.dataGammaResults, "data_gamma_results");
        // Exporting only Reading B, which has no location, ends in the no-data toast after
        // confirming, and FakeTree still holds only its root entry, so no document is left behind.
        select((ListFragment) fragment(a, "data_gamma_results"), 8, 1);
        pick(a, 6);
        answerYes(a, "dialog_start_track");
        assertEquals(a.getString(R.string.exportErrorNoData), ShadowToast.getTextOfLatestToast());
        assertEquals(1, FakeTree.docs.size());
    }

    @Test
    public void exportTestReport() throws Exception {
        DataManageActivity a = openData();
        list(a, R.id.dataTestResults, "data_test_results");
        // Action item 11 exports the test as a report straight after the folder pick (request code
        // 2), with no name dialog.
        select((ListFragment) fragment(a, "data_test_results"), 11, 0);
        pick(a, 2);
        assertEquals(a.getString(R.string.exportSuccessMsg1), ShadowToast.getTextOfLatestToast());
        String report = null;
        // Scans the created documents for one ending in .html; if several matched, the last one
        // would be read.
        for (String k : FakeTree.docs.keySet())
            if (k.endsWith(".html")) report = new String(FakeTree.file(k), "UTF-8");
        assertTrue(report, report.contains("Milk"));
        // The serial number 123 from saveRows appears in the report prefixed with #.
        assertTrue(report, report.contains("#123"));
    }
}
