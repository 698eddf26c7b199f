/*
 * Robolectric tests that drive track recording from end to end. Each test starts in demo mode,
 * with fine location granted and the GPS provider enabled, then opens the track screen from the
 * gamma screen and starts LocationService by hand. Simulated fixes are fed in and the main looper
 * is advanced, after which the test checks the points stored through VirtuosoDbHelper, the views,
 * the toasts and the recorded map. The helpers share the application, the shadowed location
 * manager and the list of service controllers. Because ServiceHelper keeps static state,
 * stopServices must run after every test so that nothing carries over.
 */
package com.lordalin.apps.virtuoso.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import app.comm.ServiceHelper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.lordalin.apps.virtuoso.GammaActivity;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.StartupActivity;
import com.lordalin.apps.virtuoso.sqlite.TrackParams;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackJobsTest {
    private Application app;
    private LocationManager locationManager;
    /**
     * Holds every LocationService controller a test started, whether through startService or
     * directly, so that stopServices can destroy each one after the test.
     */
    private final List<ServiceController<LocationService>> services = new ArrayList<>();

    @Before
    public void demoMode() {
        // Setup order matters: demo mode, the permission and the GPS provider are all set before
        // any test builds the track screen or the service.
        app = RuntimeEnvironment.getApplication();
        // the start screen's demo item
        Robolectric.buildActivity(StartupActivity.class).setup().get().onOptionsItemSelected(new RoboMenuItem(5));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same manager is shadowed again in fix(), so simulated locations go through the GPS
        // provider that is switched on here.
        locationManager = (LocationManager) app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopServices() {
        for (ServiceController<LocationService> s : services) s.destroy();
        // ServiceHelper's fragment support and service are static, so they are stopped and their
        // handler is cleared. Otherwise the next test would start with polling still running and
        // with a handler left over from this one.
        if (ServiceHelper.fragmentSupport != null) ServiceHelper.fragmentSupport.stop();
        ServiceHelper.fragmentSupport = null;
        ServiceHelper.service.stopPolling();
        ServiceHelper.service.setHandler(null);
    }

    /** The gamma screen's Track button: the track screen opens and LocationService starts. */
    private GammaTrackActivity openTrackScreen() {
        GammaActivity gamma = Robolectric.buildActivity(GammaActivity.class).setup().get();
        gamma.findViewById(R.id.buttonTrack).performClick();
        // Robolectric only records the intents that the click fires and launches neither, so the
        // screen is built below from the recorded intent and the service is started by
        // startService.
        Intent screen = shadowOf(gamma).getNextStartedActivity();
        Intent service = shadowOf(gamma).getNextStartedService();
        assertEquals(GammaTrackActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(LocationService.class.getName(), service.getComponent().getClassName());
        startService();
        return Robolectric.buildActivity(GammaTrackActivity.class, screen).setup().get();
    }

    private LocationService startService() {
        // The start id follows the list size, so the first start in a test gets 1 and the next
        // gets 2, as repeated starts would be numbered by the system.
        ServiceController<LocationService> s = Robolectric.buildService(LocationService.class).create().startCommand(0, services.size() + 1);
        services.add(s);
        return s.get();
    }

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // An accuracy of 5 and the current time make the fix precise and fresh.
        // staleFixRecordsNoLocation re-dates a fix into the past to get the opposite result.
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(l);
        // Idling runs everything the location callback posted to the main thread, so the caller
        // sees the fix already handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks Start, types the track name into the dialog found by its fragment tag, and confirms.
     * The dialog is returned for callers that want to inspect it.
     */
    private AlertDialog startDialog(GammaTrackActivity a, String name) {
        a.findViewById(R.id.buttonStart).performClick();
        // The dialog fragment is shown only after the looper runs, so findFragmentByTag would
        // return null without this idle.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog_start_track");
        AlertDialog d = (AlertDialog) f.getDialog();
        ((EditText) d.findViewById(R.id.name)).setText(name);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /**
     * Looks up the track by exact name and returns its points. It gives null when no track has
     * that name, so callers that index into the result throw NullPointerException in that case.
     */
    private static ArrayList<TrackPoint> points(GammaTrackActivity a, String track) {
        VirtuosoDbHelper db = new VirtuosoDbHelper(a);
        for (TrackParams p : db.getAllTracks())
            if (p.getName().equals(track)) return db.getTrackPointsByTrackId(p.getId());
        return null;
    }

    @Test
    public void recordTrack() {
        // The 30 matches the 30 s idle below, and the 50 is far below the roughly 1100 m move, so
        // each of those steps adds a point.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("trackTimeVal", 30).putInt("trackDistanceVal", 50).commit();
        GammaTrackActivity a = openTrackScreen();
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(1));           // the track screen has no hint of its own, so no Help
        fix(50.45, 30.52);
        startDialog(a, "Walk");
        assertEquals(1, ServiceHelper.service.tracker.state);
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonPause).getVisibility());

        fix(50.46, 30.52);                      // about 1100 m away: a distance point
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));   // a time point
        a.findViewById(R.id.buttonSave).performClick();                     // a manual point
        assertEquals(a.getString(R.string.trackPointSaved), ShadowToast.getTextOfLatestToast());

        // Stop is only asserted visible after a pause, so the track is paused again before Stop is
        // clicked.
        a.findViewById(R.id.buttonPause).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.buttonStop).getVisibility());
        a.findViewById(R.id.buttonResume).performClick();
        a.findViewById(R.id.buttonPause).performClick();
        a.findViewById(R.id.buttonStop).performClick();
        assertEquals(0, ServiceHelper.service.tracker.state);

        ArrayList<TrackPoint> pts = points(a, "Walk");
        // start, distance, time, manual, pause, resume, pause
        assertEquals(7, pts.size());
        // The first point's name is the track name plus a number, here Walk#1.
        assertEquals("Walk#1", pts.get(0).getName());
        assertEquals(a.getString(R.string.trackRecordDistanceVal), pts.get(1).getRecordTypeLabel(a));
        assertEquals(a.getString(R.string.trackRecordTimeVal), pts.get(2).getRecordTypeLabel(a));
        assertEquals(a.getString(R.string.trackRecordManual), pts.get(3).getRecordTypeLabel(a));
        // The time point at index 2 carries the latest fix, 50.46, not the starting 50.45.
        assertEquals(50.46, pts.get(2).getLatitude(), 1e-9);
    }

    @Test
    public void valuesPanelMapAndPointComment() {
        GammaTrackActivity a = openTrackScreen();
        startDialog(a, "Map");                  // no fix yet: the first point has no location
        // These two fixes give the two located points that the map shows below, starting with
        // Map#2.
        fix(50.46, 30.52);
        fix(50.47, 30.52);

        ServiceHelper.fragmentSupport.stop();           // hold the demo generator still
        // The model is filled by hand so that the panel text can be compared with ServiceHelper's
        // formatting of the same numbers.
        ServiceHelper.service.model.doseRate = 0.12f;
        ServiceHelper.service.model.intensity = 33;
        ServiceHelper.service.sendMessage(13, -1);     // a demo reading
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceHelper.formatDoseRate(0.12f, a), ((TextView) a.findViewById(R.id.gammaVal)).getText().toString());
        assertEquals(ServiceHelper.formatCps(a, (short) 33), ((TextView) a.findViewById(R.id.cpsVal)).getText().toString());

        a.findViewById(R.id.buttonSwitchToMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TrackMapFragment map = (TrackMapFragment) a.getSupportFragmentManager().findFragmentByTag("map");
        // getMapAsync posts its callback to the main looper, so g[0] is set only after the idle
        // below. The one-element array lets the lambda write it.
        GoogleMap[] g = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().getFragments().get(0)).getMapAsync(m -> g[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // two located points and the current position; one line through the points
        assertEquals(3, g[0].getMarkers().size());
        assertEquals(1, g[0].getPolylines().size());
        assertEquals(2, g[0].getPolylines().get(0).getPoints().size());
        // One more fix adds one marker and extends the same polyline: 3 markers and 2 line points
        // become 4 and 3.
        fix(50.48, 30.52);
        assertEquals(4, g[0].getMarkers().size());
        assertEquals(3, g[0].getPolylines().get(0).getPoints().size());

        // Marker 0 is the first located point, so the info screen that opens shows Map#2.
        map.onInfoWindowClick(g[0].getMarkers().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, a.displayMode);
        assertEquals("Map#2", ((TextView) a.findViewById(R.id.name)).getText().toString());
        a.getSupportFragmentManager().findFragmentByTag("point_info").onOptionsItemSelected(new RoboMenuItem(6));
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment edit = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog_edit");
        // The comment field is found by id 0, so the edit dialog must keep that id for this lookup
        // to work.
        EditText input = edit.getDialog().findViewById(0);
        input.setText("by the river");
        // The Done action on the keyboard saves the comment without any button click.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Index 1 is Map#2, the point whose info window was clicked; index 0 is the unlocated
        // start point.
        assertEquals("by the river", points(a, "Map").get(1).getComment());
        assertEquals(a.getString(R.string.commentUpdated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pointColourByCps() {
        // Only the count changes between calls. 199 gives green and 200 gives yellow, so yellow
        // starts at 200, and 1000 gives red.
        TrackPoint p = new TrackPoint();
        p.setGamma(0.5f, (short) 199);
        assertEquals(R.drawable.marker_green, p.getMarkerIcon().getResourceId());
        p.setGamma(0.5f, (short) 200);
        assertEquals(R.drawable.marker_yellow, p.getMarkerIcon().getResourceId());
        p.setGamma(0.5f, (short) 1000);
        assertEquals(R.drawable.marker_red, p.getMarkerIcon().getResourceId());
    }

    @Test
    public void staleFixRecordsNoLocation() {
        // Distance points are switched off, so only the start point and the timed points are
        // stored: three in all.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("trackDistance", false).commit();
        GammaTrackActivity a = openTrackScreen();
        // The track is started before any fix, so the first point has no coordinates.
        startDialog(a, "Stale");
        fix(50.45, 30.52);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The last fix is re-dated 3 s back. The next timed point is then stored without
        // coordinates, while the point taken after the fresh fix kept them.
        ServiceHelper.service.tracker.updateLastLocation(50.45, 30.52, 5, System.currentTimeMillis() - 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        ArrayList<TrackPoint> pts = points(a, "Stale");
        assertEquals(3, pts.size());
        assertFalse(pts.get(0).hasCoordinates());
        assertTrue(pts.get(1).hasCoordinates());
        assertFalse(pts.get(2).hasCoordinates());
    }

    @Test
    public void duplicateNameRefused() {
        GammaTrackActivity a = openTrackScreen();
        startDialog(a, "Twice");
        a.findViewById(R.id.buttonPause).performClick();
        a.findViewById(R.id.buttonStop).performClick();
        // Reusing a name is refused with a toast. The tracker stays at state 0 and no second track
        // is added, so the count stays at one.
        startDialog(a, "Twice");
        assertEquals(a.getString(R.string.trackNameDuplicate), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ServiceHelper.service.tracker.state);
        assertEquals(1, new VirtuosoDbHelper(a).getAllTracks().size());
    }

    @Test
    public void resumeOpensSegmentOnlyWhenSettingsChanged() {
        GammaTrackActivity a = openTrackScreen();
        startDialog(a, "Seg");
        long track = ServiceHelper.service.tracker.params.getId();
        a.findViewById(R.id.buttonPause).performClick();
        a.findViewById(R.id.buttonResume).performClick();
        VirtuosoDbHelper db = new VirtuosoDbHelper(a);
        // A pause and resume with unchanged preferences reuse the existing settings row, so there
        // is still one.
        assertEquals(1, db.getTrackSettingsByTrackId(track).size());

        a.findViewById(R.id.buttonPause).performClick();
        // Changing the distance value while paused makes the next resume add a second settings
        // row, and the last stored point refers to that new row.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("trackDistanceVal", 20).commit();
        a.findViewById(R.id.buttonResume).performClick();
        assertEquals(2, db.getTrackSettingsByTrackId(track).size());
        ArrayList<TrackPoint> pts = points(a, "Seg");
        assertEquals(db.getTrackSettingsByTrackId(track).get(1).getId(), pts.get(pts.size() - 1).getSettingsId());
    }

    @Test
    public void secondServiceStartKeepsOneRegistration() {
        ServiceController<LocationService> s = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        services.add(s);
        // EventBus throws when one object registers twice, so a second start on the same instance
        // must not register again; it stays registered once.
        s.startCommand(0, 2);
        assertTrue(EventBus.getDefault().isRegistered(s.get()));
    }
}
