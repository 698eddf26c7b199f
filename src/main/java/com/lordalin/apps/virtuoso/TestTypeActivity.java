/*
 * Presents the available test types as tabs and starts the screen for the one the user picks.
 * onCreate reads six per-test visibility flags from shared preferences and packs them into
 * tabArgs. It adds the Cs tab only when one of the four Cs flags is set, and the NORM tab only
 * when one of the two NORM flags is set; both fragments receive tabArgs. Each test callback
 * replaces the matching data object in AppState, stores a testType code from 0 to 5 on
 * AppState.device and starts the next activity. onResume may close the link, checks errors and
 * device state, then registers a listener and sets the device mode.
 */
package com.lordalin.apps.virtuoso;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.CsDerData;
import com.lordalin.apps.virtuoso.core.CsSpecData;
import com.lordalin.apps.virtuoso.core.CsSurfData;
import com.lordalin.apps.virtuoso.core.NormData;

public class TestTypeActivity extends CustomWindow implements TypeSelectListener, HelpListener {

    /**
     * Built only in onCreate's non-error branch; the two help callbacks forward it as extras so
     * the help screens get the same visibility flags as the tabs.
     */
    Bundle tabArgs;

    /**
     * Swaps the default tab label for the inflated tabs_bg view with its text set, and returns the
     * same spec so it can be passed straight to addTab.
     */
    private static TabHost.TabSpec createTabIndicator(Context context, TabHost.TabSpec tabSpec, String tagsString) {
        View tabIndicator = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) tabIndicator.findViewById(R.id.tabsText);
        tv.setText(tagsString);
        tabSpec.setIndicator(tabIndicator);
        return tabSpec;
    }

    /**
     * Handed to setStartMode on every resume that reaches the device setup.
     */
    private final byte initialState = 1;// индекс первоначального режима

    @Override
    public final void showHelp() {
        showMessage(getString(R.string.titleHelp), getString(R.string.testTypeHint));
    }

    @Override
    public final void openCsSpec() {
        // A new CsSpecData replaces any earlier one, so the spectrum test starts with empty data;
        // code 0 marks this test type on the device.
        AppState.csSpec = new CsSpecData();
        AppState.device.testType = 0;
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, CsSpecGroupActivity.class);
        startActivity(mainIntent);
    }

    @Override
    public final void openCsSurf() {
        AppState.csSurf = new CsSurfData();
        AppState.device.testType = 1;
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, CsSurfGroupActivity.class);
        startActivity(mainIntent);
    }

    @Override
    public final void openCsDer() {
        AppState.csDer = new CsDerData();
        AppState.device.testType = 2;
        // A nonzero result from load means the file could not be used: the damaged-file message is
        // shown and no activity starts. AppState.csDer still holds the new object, so onResume
        // will call update on it.
        if (AppState.csDer.load(TestTypeActivity.this) != 0) {
            showMessage(getString(R.string.loadFile), getString(R.string.factBgDamaged));
        }
        else {
            Intent mainIntent = new Intent();
            mainIntent.setClass(this, CsDERCollectActivity.class);
            startActivity(mainIntent);
        }
    }

    @Override
    public final void openMetroCs() {
        AppState.csSpec = new CsSpecData();
        // Same data class as openCsSpec but code 3 and the weight screen; openNormLab also opens
        // MetroWeightActivity, and the testType code (3 or 5) tells the two apart.
        AppState.device.testType = 3;
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MetroWeightActivity.class);
        startActivity(mainIntent);
    }

    @Override
    public final void openCsHelp() {
        Intent mainIntent = new Intent();
        mainIntent.setClass(TestTypeActivity.this, CsHelpActivity.class);
        mainIntent.putExtras(tabArgs);
        startActivity(mainIntent);
    }

    @Override
    public final void openNormSpec() {
        AppState.norm = new NormData();
        AppState.device.testType = 4;
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, NORMGroupActivity.class);
        startActivity(mainIntent);
    }

    @Override
    public final void openNormLab() {
        AppState.norm = new NormData();
        AppState.device.testType = 5;
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MetroWeightActivity.class);
        startActivity(mainIntent);
    }

    @Override
    public final void openNormHelp() {
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, NORMHelpActivity.class);
        mainIntent.putExtras(tabArgs);
        startActivity(mainIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the layout and state checks, so a failure during setup also reaches
        // this handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.test_type);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        e().a(true);
        antennaIcon = (ImageView)findViewById(R.id.antenna);
        batteryIcon = (ImageView)findViewById(R.id.battery);
        titleView = (TextView)findViewById(R.id.title);
        antennaIcon.setTag(R.drawable.antenna_none);
        batteryIcon.setTag(R.drawable.bat_charged);
        // With an error pending the activity closes before any tab is built, so tabArgs stays
        // unset.
        if (AppState.getError(false) != "")
            finish();
        else {
            SharedPreferences sharedpreferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            // Every flag defaults to true, so with no saved preferences all six tests are shown
            // and both tabs appear.
            boolean showCsSpec = sharedpreferences.getBoolean("testCsSpec", true);
            boolean showCsSurf = sharedpreferences.getBoolean("testCsSurf", true);
            boolean showCsDer = sharedpreferences.getBoolean("testCsDER", true);
            boolean showCsLab = sharedpreferences.getBoolean("testCsLab", true);
            boolean showNormSpec = sharedpreferences.getBoolean("testNORMSpec", true);
            boolean showNormLab = sharedpreferences.getBoolean("testNORMLab", true);

            tabArgs = new Bundle();
            // The bundle is keyed by string resources, not by the preference key names read above.
            tabArgs.putBoolean(getString(R.string.csSpec), showCsSpec);
            tabArgs.putBoolean(getString(R.string.csSurf), showCsSurf);
            tabArgs.putBoolean(getString(R.string.csDER), showCsDer);
            tabArgs.putBoolean(getString(R.string.csLab), showCsLab);
            tabArgs.putBoolean(getString(R.string.normSpec), showNormSpec);
            tabArgs.putBoolean(getString(R.string.normLab), showNormLab);

            FragmentTabHost mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
            mTabHost.setup(this, d());
            // Example: with all four Cs flags false and testNORMSpec true, only the NORM tab is
            // added.
            if (showCsSpec || showCsSurf || showCsDer || showCsLab)
                mTabHost.addTab(createTabIndicator(this, mTabHost.newTabSpec(csTabTag), getString(R.string.nuclideCs)), CsTestsFragment.class, tabArgs);
            if (showNormSpec || showNormLab)
                mTabHost.addTab(createTabIndicator(this, mTabHost.newTabSpec(normTabTag), getString(R.string.nuclidesNORM)), NormTestsFragment.class, tabArgs);
        }
    }

    /**
     * Instance initializers run at construction, so these tags are set before onCreate uses them.
     */
    final String csTabTag = "cs", normTabTag = "norm";

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * One listener per activity, registered again with the device on each resume.
     */
    private final ResumeListener resumeListener = new ResumeListener(this);

    @Override
    public void onResume() {
        super.onResume();
        // Stop and close errors are swallowed, and the finally block always clears the link, so
        // later code sees no link even if closing failed.
        if (AppState.closeOnResume) {
            if (AppState.link != null) {
                try {
                    AppState.link.stop();
                    AppState.link.close();
                }
                catch (Exception e) {
                }
                finally {
                    AppState.link = null;
                }
            }
        }
        // csDer is non-null once openCsDer has run, so its data is refreshed when returning to
        // this screen.
        if (AppState.csDer != null)
            AppState.csDer.update(TestTypeActivity.this);
        AppState.device.sync();
        if (AppState.getError(false) != "")
            finish();
        else {
            AppState.attach(TestTypeActivity.this);
            // Synced a second time after attach; a device state of -1 then closes the screen.
            AppState.device.sync();
            if (AppState.device.getState() == -1)
                finish();
            else {
                AppState.device.setStartMode(initialState);
                AppState.device.setListener(resumeListener);
                // Mode 3 with submode 1 is applied only when the mode differs. A device already in
                // mode 3 keeps its current submode, and applyMode is not called.
                if (AppState.device.getMode() != 3) {
                    AppState.device.setMode((byte)3);
                    AppState.device.setSubMode((byte) 1);
                    AppState.device.applyMode();
                }
            }
        }
    }
}
