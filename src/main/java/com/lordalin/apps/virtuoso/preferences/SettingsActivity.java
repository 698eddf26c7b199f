/*
 * Hosts the settings screens: onCreate places a MainSettingsFragment in the prefsFrame container,
 * and showNestedSettings swaps in a NestedSettingsFragment tagged "settings_nested" and puts it on
 * the back stack. The dialog callbacks for text input and confirmation find that nested fragment
 * by its tag and act on it, so they rely on the nested screen being the one shown. Activity
 * results for request codes 1 and 2 are forwarded to the same fragment. Back and the toolbar Up
 * button both go through onBackPressed, which pops the nested screen and may first show a one-time
 * notice about the track being recorded.
 */
package com.lordalin.apps.virtuoso.preferences;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.MyAppCompatActivity;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import app.comm.CommService;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;

import app.settings.MainSettingsFragment;
import app.settings.NestedSettingsFragment;
import app.settings.NestedSettingsListener;
import app.settings.SettingsListener;

import dialogs.ConfirmCallback;
import dialogs.TimeIntervalDialogHost;
import dialogs.TextInputListener;

public class SettingsActivity extends MyAppCompatActivity implements ConfirmCallback, SettingsListener, NestedSettingsListener, TimeIntervalDialogHost, TextInputListener {

    /**
     * The key is passed in the fragment's arguments under "NESTED_KEY" because arguments survive
     * fragment recreation. The back stack entry makes onBackPressed return to the main screen
     * instead of closing the activity.
     */
    public final void showNestedSettings(int key) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment = new NestedSettingsFragment();
        Bundle args = new Bundle();
        args.putInt("NESTED_KEY", key);
        fragment.setArguments(args);
        transaction.replace(R.id.prefsFrame, fragment, "settings_nested");
        transaction.addToBackStack("settings_nested");
        transaction.commit();
    }

    @Override
    public final void onTextEntered(String inputText, int textInputType) {
        int value;
        try {
            // Text that is not an integer, such as "abc" or an empty string, throws here; a toast
            // is shown and nothing is saved.
            value = Integer.valueOf(inputText);
        } catch (NumberFormatException e) {
            Toast.makeText(this, getText(R.string.distanceFormatErrorAlert), Toast.LENGTH_LONG).show();
            return;
        }
        // Accepted track distance range is 50..1000
        if ((value < 50) || (value > 1000)) {
            // For example, "40" parses but fails the bounds check and only shows a toast, while
            // "500" passes and is stored.
            Toast.makeText(this, getText(R.string.distanceBoundsAlert), Toast.LENGTH_LONG).show();
        } else {
            // The entered distance is applied through the nested screen, which is found by the tag
            // that showNestedSettings gave it.
            NestedSettingsFragment nestedSettingsFragment = (NestedSettingsFragment)getSupportFragmentManager().findFragmentByTag("settings_nested");
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(nestedSettingsFragment.getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("trackDistanceVal", value);
            // commit writes the value before the fragment is told about it, so its refresh reads
            // 500 and not the old value.
            editor.commit();
            // The fragment is handed the changed key directly, so it can update for the new value.
            nestedSettingsFragment.onSharedPreferenceChanged(prefs, "trackDistanceVal");
        }
    }

    @Override
    public final void onConfirm(int dialogId) {
        // Dialog id 1 resets the detector settings and id 4 clears the database; any other id does
        // nothing.
        switch (dialogId) {
            case 1:
                NestedSettingsFragment nestedSettingsFragment = (NestedSettingsFragment)getSupportFragmentManager().findFragmentByTag("settings_nested");
                nestedSettingsFragment.resetDetectorSettings();
                break;
            case 4:
                nestedSettingsFragment = (NestedSettingsFragment)getSupportFragmentManager().findFragmentByTag("settings_nested");

                // Recreate all tables, dropping stored data
                VirtuosoDbHelper dbHelper = new VirtuosoDbHelper(nestedSettingsFragment.getContext());
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL("DROP TABLE IF EXISTS test_params");
                db.execSQL("DROP TABLE IF EXISTS test_result");
                db.execSQL("DROP TABLE IF EXISTS track");
                db.execSQL("DROP TABLE IF EXISTS track_settings");
                db.execSQL("DROP TABLE IF EXISTS track_point");
                db.execSQL("DROP TABLE IF EXISTS gamma_result");
                // Tables are recreated on the same open database before closeDatabase runs, so
                // it sees the empty schema rather than missing tables.
                dbHelper.onCreate(db);
                // Closing goes through the helper, after the tables have been recreated on this
                // connection.
                dbHelper.closeDatabase();

                Toast.makeText(nestedSettingsFragment.getActivity(), R.string.dbClearSuccess, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Cancelling a confirmation dialog leaves settings and data unchanged.
     */
    @Override
    public final void onCancel() {
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the default fragment result routing still happens before the
        // explicit forwarding below.
        super.onActivityResult(requestCode, resultCode, data);
        // Forward results of requests 1 and 2 to the nested settings fragment
        if ((requestCode == 1) || (requestCode == 2)) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("settings_nested");
            // If the nested screen is not currently attached, the result is dropped.
            if (fragment != null) {
                ((NestedSettingsFragment) fragment).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // With an empty back stack only the main screen is shown, so Back closes the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            // Tell once that changed track settings affect the track being recorded
            if (getIntent().getBooleanExtra("trackSettingsChanged", false)) {
                CommService service = ServiceHelper.service;
                if ((service != null) && (service.tracker != null) && (service.tracker.isTracking())) {
                    Toast.makeText(this, R.string.trackApplySettings, Toast.LENGTH_LONG).show();
                }
                // The flag is cleared on the activity's own intent, so the notice appears only
                // once until something sets the extra again.
                getIntent().putExtra("trackSettingsChanged", false);
            }
            // Popping the back stack returns from the nested screen to the main settings screen.
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the default handler, so uncaught exceptions on threads without their own
        // handler go to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            // getSupportActionBar can return null; the resulting exception is swallowed, and the
            // screen then opens without an Up arrow.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (NullPointerException e) {}
        // After recreation the fragment manager restores its fragments itself, so adding the main
        // fragment again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new MainSettingsFragment();
            transaction.replace(R.id.prefsFrame, fragment, "settings");
            transaction.commit();
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled like Back, so it pops the nested screen first. Other items return false so
        // they get default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            return false;
        }
        return true;
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
