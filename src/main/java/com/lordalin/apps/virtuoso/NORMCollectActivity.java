/*
 * Runs the NORM collection screen. onCreate builds the toolbar and views. Each onResume checks
 * AppState for an error and the device connection, starts sound, registers stateListener and puts
 * the device into mode 8 unless a recalculation is running, then shows count rate, seconds and
 * percent from AppState.tests.norm. The stop button resets the device through resetMeasurement.
 * The expert button opens NORMExpertActivity for a result, and a result carrying stop=true moves
 * on to NORMCompletedActivity. showProgress and onPause share progressDialog, which is non-null
 * only while a dialog is up.
 */
package com.lordalin.apps.virtuoso;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.MeasureUtils;
import com.lordalin.apps.virtuoso.listener.ActionCallbacks;
import com.lordalin.apps.virtuoso.listener.DensityInputListener;

public class NORMCollectActivity extends CustomWindow implements View.OnClickListener,
                                                                 ActionCallbacks,
                                                                 DensityInputListener {

//  fields
    ProgressDialog progressDialog;
    /**
     * Assigned in onCreate only on its no-error path, then rewritten with the current readings on
     * each onResume.
     */
    TextView timeView;
    TextView intensityView;
    TextView percentView;
    ProgressBar progressBar;
    /**
     * Phase values for initWindow and setActiveScreen: deviceType 4 uses fullPhase (5) with a max
     * of 6, and any other type uses partialPhase (4) with a max of 5.
     */
    private final byte fullPhase = (byte)5;
    private final byte partialPhase = (byte)4;
    /**
     * One listener per activity instance, handed to AppState.Device again on each onResume.
     */
    private final CollectDeviceListener stateListener = new CollectDeviceListener(this); 

//  helpers
    static void resetMeasurement(byte action)
    {
       // AppState.sound is created in this class only when soundEnabled is set (see onResume), so
       // the stop call is guarded by the same flag.
       if (AppState.soundEnabled) 
       {
           AppState.sound.stop();
       }
        // Mode 9 and parameter 1 are both set before applyMode, the same order onResume uses. The
        // norm test is then stopped with the caller's action code (3 from the stop button), and
        // the screen itself stays open.
        AppState.Device.setMode((byte)9);
        AppState.Device.setModeParameter((byte)1);
        AppState.Device.applyMode();
        AppState.tests.norm.stop(action);
    }

    /**
     * Replaces this screen with NORMCompletedActivity. canContinue travels as an extra and decides
     * there whether the resume button gets a listener or is disabled.
     */
    private void openCompleted(final boolean canContinue)
    {
        final Intent intent = new Intent();
        intent.setClass(this, NORMCompletedActivity.class);
        intent.putExtra("canContinue", canContinue);
        startActivity(intent);
        finish();
    }

    /**
     * Creates the dialog on first use and reuses it while progressDialog is non-null. Phase -1
     * shows the search bar. Any other phase is capped at 10 on a 0..10 bar, so phase 14 shows 10
     * of 10 and phase 6 shows 6 of 10.
     */
    public final void showProgress(final byte phase, final byte maxPhase)
    {
        final boolean boolPhase = (phase == (byte)-1);
        if (progressDialog == null)
        {
            progressDialog = new ProgressDialog(this);
            // show() runs before setContentView so that the custom layout replaces the dialog's
            // content instead of being overwritten when the dialog first appears.
            progressDialog.show();
            progressDialog.setContentView(R.layout.dialog_recalc);
            progressDialog.setCancelable(false);
        }
        final ProgressBar pbSearch = (ProgressBar)progressDialog.findViewById(R.id.progressSearch);
        final ProgressBar pbRecalc = (ProgressBar)progressDialog.findViewById(R.id.progressRecalc);
        if (boolPhase)
        {
            pbSearch.setVisibility(View.VISIBLE);
            pbRecalc.setVisibility(View.GONE);
        }
        else
        {
            byte actPhase = (phase > (byte)10) ? ((byte)10) : phase; 
            pbRecalc.setMax(10);
            pbRecalc.setProgress(actPhase);
            pbSearch.setVisibility(View.GONE);
            pbRecalc.setVisibility(View.VISIBLE);
        }        
        if (maxPhase != 0)    // a non-zero value closes the dialog
        {
            progressDialog.dismiss();
            // Clearing the field makes the next call build a new dialog.
            progressDialog = null;
        }
    }

     @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        // Request code 0 is the one onClick uses for NORMExpertActivity. Only RESULT_OK with
        // stop=true leaves for the completed screen, and canContinue defaults to true when the
        // extra is absent.
        switch (requestCode) 
        { 
          case 0: 
            if (resultCode == Activity.RESULT_OK) 
            {
                final boolean stop = data.getBooleanExtra("stop", false);
                if (stop)
                {
                   openCompleted(data.getBooleanExtra("canContinue", true));
                }
            }
          break; 
        }
    }

    @Override
    public final void showMeasurementInfo() {
        showMessage(getString(R.string.measInfo), AppState.Device.getMeasurementInfo(this));
    }

    @Override
    public final void saveMeasurement(final String fileName) {
        // A failed save shows the toast and keeps the screen open for another try. Only a
        // successful save finishes.
        if (!AppState.Device.saveReport(this, fileName))
        {
            Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
        }
        else
        {
            finish();
        }
    }

    @Override
    public final void saveMeasurementAndStop(final String includedTrim) 
    {
        // Behaves exactly like saveMeasurement here. Unlike the completed screen, it does not
        // reset the device's active screen.
        saveMeasurement(includedTrim);
    }

    @Override
    public final void showHelp() {
        showMessage(getString(R.string.titleHelp), getString(R.string.collectHint));
    }

    @Override
    public final void updateViews() {
        finish();
    }

    @Override
    public final void discardMeasurement() 
    {
        finish();       
    }

    @Override
    public final void requestSaveReport() 
    {
        showInputDialog(getString(R.string.saveMeasReport), getString(R.string.enterMeasDescript), (byte)0, "", false);
    }

    @Override
    public final void requestSaveReportAndStop()
    {
        // Reuses requestSaveReport, so the dialog gets false as its last argument, where
        // NORMCompletedActivity's stop variant passes true.
        requestSaveReport();
    }

    @Override
    public void onBackPressed() {
        // The second argument is whether MeasureUtils.isCompleted accepts the current norm
        // percent.
        showStopDialog(getString(R.string.stopTestAsk), MeasureUtils.isCompleted(AppState.tests.norm.percent), false);
    }

/* ========================================================================== */

    /**
     * Handles the expert mode button (opens <code>NORMExpertActivity</code>)
     * and the stop measurement button.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.buttonStopMeasure:
                // Action code 3 reaches AppState.tests.norm.stop. The activity is not finished by
                // this branch.
                NORMCollectActivity.resetMeasurement((byte)3);
                break;
            case R.id.buttonExpertMode:
                intent = new Intent();
                intent.setClass(this, NORMExpertActivity.class);
                // Request code 0 is matched in onActivityResult.
                startActivityForResult(intent, 0);
                break;
        }
    }

/* ========================================================================== */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs CrashHandler as the process-wide default for uncaught exceptions on any thread
        // that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        final Toolbar toolbar;
        final ActionBar actionBar;
        setContentView(R.layout.norm_collect);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.a(true);
        actionBar.a(R.string.pleaseWait);
        // Only deviceType 5 gets a different background drawable on the progress circle.
        if (AppState.Device.deviceType == 5)
        {
            final ProgressBar pCircle = (ProgressBar)findViewById(R.id.progressCircle);
            pCircle.setBackgroundResource(R.drawable.ic_lab);
        }
        // antennaView, batteryView and titleView are inherited from CustomWindow. Their tags start
        // as the ids of the antenna_none and bat_charged drawables.
        antennaView = (ImageView)findViewById(R.id.antenna);
        batteryView = (ImageView)findViewById(R.id.battery);
        titleView = (TextView)findViewById(R.id.title);
        antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
        batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
        // A pending error ends the screen before the buttons and reading views are wired, so those
        // fields stay unset in that case.
        if (AppState.getError(true) != "")
        {
            finish();
        }
        else
        {
            byte curPhase; 
            byte maxPhase;
            if (AppState.Device.deviceType == 4)
            {
                curPhase = (byte)fullPhase; 
                maxPhase = (byte)(fullPhase + 1); 
            }
            else
            {
                curPhase = (byte)partialPhase; 
                maxPhase = (byte)fullPhase; 
            }
            initWindow(curPhase, maxPhase);
            Button buttonExpertMode;
            buttonExpertMode = (Button)findViewById(R.id.buttonExpertMode);
            buttonExpertMode.setOnClickListener(this);
            final Button stopMeasure = (Button)findViewById(R.id.buttonStopMeasure);
            stopMeasure.setOnClickListener(this);
            intensityView = (TextView)findViewById(R.id.intensity);
            timeView = (TextView)findViewById(R.id.mesTime);
            progressBar = (ProgressBar)findViewById(R.id.rightProgress);
            percentView = (TextView)findViewById(R.id.rightPercent);
            // Secondary progress marks the 50 point on the bar. When the test is already over its
            // limit, the bar is hidden entirely.
            progressBar.setSecondaryProgress(50);
            if (AppState.tests.norm.overLimit)
            {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from outliving the paused window. The null lets a later
        // showProgress, such as the one onResume calls during a recalculation, create a fresh
        // dialog.
        if (progressDialog != null)
        {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// Checked again on each resume, not only in onCreate, so an error raised meanwhile also
    	// closes the screen.
    	if (AppState.getError(true) != "")
        {
            finish();
        }
        else
    	{
    		// With sound enabled, the player is created and started on first need, or just
    		// restarted when it exists but its started flag is false.
    		if (AppState.soundEnabled)
            {
                if (AppState.sound == null)
                {
                    AppState.initSound(getResources());
                    AppState.sound.start();
                }
                else if (!AppState.sound.started)
                {
                    AppState.sound.start();
                }
            }
    		if (AppState.Device.getConnectionStatus() == -1)
            {
                finish();       
            }
            else
            {
                byte curPhase; 
                if (AppState.Device.deviceType == 4)
                {
                    curPhase = (byte)fullPhase; 
                }
                else
                {
                    curPhase = (byte)partialPhase; 
                }
                // The phase and stateListener are registered with the device on every resume.
                AppState.Device.setActiveScreen(curPhase); 
                AppState.Device.setListener(stateListener);
                // During a recalculation the search dialog is shown (phase -1, maxPhase 0 keeps it
                // open) and the device mode is left alone. Otherwise mode 8 is entered only when
                // not already active, so resuming mid-collection does not clear the measurement.
                if (AppState.tests.norm.isRecalculating()) 
                {
                    showProgress((byte)-1, (byte)0);
                }
                else if (AppState.Device.getMode() != 8)
                {
                    AppState.Device.clearMeasurement();
                    AppState.Device.setMode((byte)8);
                    AppState.Device.setModeParameter((byte)3);
                    AppState.Device.applyMode();
                }
                // With zero seconds elapsed, every reading shows dashes. Otherwise the count rate
                // in cps, the seconds and the percent are shown, and the over-limit text replaces
                // the number once overLimit is set.
                if (AppState.tests.norm.seconds == 0)
                {
                    intensityView.setText(R.string.dashes);
                    timeView.setText(R.string.dashes);
                    progressBar.setProgress(0);
                    percentView.setText(R.string.dashes);
                }
                else
                {
                    intensityView.setText(Short.toString(AppState.Device.reading.countRate)+" "+getString(R.string.cps));
                    timeView.setText(Integer.toString(AppState.tests.norm.seconds)+" "+getString(R.string.sec));
                    progressBar.setProgress(AppState.tests.norm.percent);
                    if (AppState.tests.norm.overLimit)
                    {
                        percentView.setText(getString(R.string.more100Percent));
                    }
                    else
                    {
                        percentView.setText(Short.toString(AppState.tests.norm.percent)+" "+getString(R.string.percent));
                    }
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
