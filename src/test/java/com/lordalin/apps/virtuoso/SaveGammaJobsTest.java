/*
 * Covers the save screen reached from the gamma screen in demo mode. One test saves a reading with
 * a simulated GPS fix and reads the row back from the database; the other shows that an empty name
 * is refused and that Back leaves nothing stored. Setup enters demo mode through the start
 * screen's menu, and openSaveScreen freezes the demo model at known values before opening the save
 * screen. Teardown stops the generator and polling so no callbacks reach a later test.
 */
package com.lordalin.apps.virtuoso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.sqlite.GammaResult;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SaveGammaJobsTest {
    private Application app;

    @Before
    public void demoMode() {
        app = RuntimeEnvironment.getApplication();
        // the start screen's demo item
        Robolectric.buildActivity(StartupActivity.class).setup().get().onOptionsItemSelected(new RoboMenuItem(5));
    }

    @After
    public void stopDemo() {
        // fragmentSupport may already be null here, so it is stopped only when present; the
        // service is then told to stop polling and to drop its handler.
        if (ServiceHelper.fragmentSupport != null) ServiceHelper.fragmentSupport.stop();
        ServiceHelper.fragmentSupport = null;
        ServiceHelper.service.stopPolling();
        ServiceHelper.service.setHandler(null);
    }

    /** Options item 7 "save" on the gamma screen, then the save screen it starts. */
    private SaveGammaActivity openSaveScreen() {
        GammaActivity gamma = Robolectric.buildActivity(GammaActivity.class).setup().get();
        // Stopping the generator before writing doseRate 0.11 and intensity 31 keeps those values
        // in place, so the save screen and the stored row can be compared with them.
        ServiceHelper.fragmentSupport.stop();           // hold the demo generator still
        ServiceHelper.service.model.doseRate = 0.11f;
        ServiceHelper.service.model.intensity = 31;
        // Menu item 7 on the gamma screen starts the save screen; the intent it fired is reused so
        // the save screen receives whatever it carries.
        gamma.onOptionsItemSelected(new RoboMenuItem(7));
        Intent intent = shadowOf(gamma).getNextStartedActivity();
        return Robolectric.buildActivity(SaveGammaActivity.class, intent).setup().get();
    }

    private static ArrayList<GammaResult> saved(Application app) {
        // A new helper is opened on each call, so the list reflects what the save screen has
        // committed so far.
        return new VirtuosoDbHelper(app).getAllGammaResults();
    }

    /**
     * Depth-first search of the view tree for any TextView whose text equals the given string
     * exactly. It is used where the view showing the expected message has no known id.
     */
    private static boolean shows(android.view.View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void saveReadingWithFix() {
        // The location grant and the enabled GPS provider come first, because the save screen is
        // built after them and the simulated fix goes through this LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SaveGammaActivity a = openSaveScreen();
        String name = ((EditText) a.findViewById(R.id.editName)).getText().toString();
        // The default name is "Gamma " plus the current time, formatted by the same helper and
        // computed right after the screen is created.
        assertEquals("Gamma " + ServiceHelper.formatDateName(a, System.currentTimeMillis()), name);

        // Clicking updateLocation starts the wait for a fix; simulateLocation then delivers one,
        // and idling runs the update so the latitude field shows 50.45 formatted.
        a.findViewById(R.id.updateLocation).performClick();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(50.45);
        l.setLongitude(30.52);
        l.setAccuracy(8);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceHelper.formatLatitude(50.45, a), ((TextView) a.findViewById(R.id.lat)).getText().toString());

        ((EditText) a.findViewById(R.id.editComment)).setText("yard");
        // Item 1 is save: it is expected to return true, finish the screen and show the dataSaved
        // toast.
        assertTrue(a.onOptionsItemSelected(new RoboMenuItem(1)));
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.dataSaved), ShadowToast.getTextOfLatestToast());
        // The other test expects an empty database at its start, so the first row here is the one
        // just written. The dose text joins the formatted 0.11 and its unit with one space.
        GammaResult r = saved(app).get(0);
        assertEquals(name, r.getTitle());
        assertEquals("yard", r.getComment());
        assertEquals(50.45, r.getLatitude(), 1e-9);
        assertEquals(ServiceHelper.formatDoseRate(0.11f, a) + " " + ServiceHelper.unitFor(0.11f, a), r.getDoseRateText(a));
        assertEquals("XXXXXXX", r.getSerialNumber());
    }

    @Test
    public void emptyNameRefusedAndBackLeavesUnsaved() {
        SaveGammaActivity a = openSaveScreen();
        ((EditText) a.findViewById(R.id.editName)).setText("");
        // With an empty name the save is refused: the screen stays open, the nameCannotBeEmpty
        // message appears somewhere under main, and no row exists.
        a.onOptionsItemSelected(new RoboMenuItem(1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertTrue(shows(a.findViewById(R.id.main), a.getString(R.string.nameCannotBeEmpty)));
        assertTrue(saved(app).isEmpty());

        // Back after a refused save still finishes the screen, with the dataNotSaved toast and
        // still no row.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(a.getString(R.string.dataNotSaved), ShadowToast.getTextOfLatestToast());
        assertTrue(saved(app).isEmpty());
    }
}
