/*
 * Shows the result of a surface collection. onCreate fills the elapsed time and quality readouts
 * from the SpectrumCalibrator in ServiceHelper.calcGroupC.state. It binds both graphs to models
 * taken from ServiceHelper.scanState, then calls updateModeButtons so that one graph is visible.
 * The mode buttons write scanState.mode and call updateModeButtons again, so the chosen view comes
 * back if the activity is recreated. onResume registers the screen as level 4 and as the service's
 * message handler, and onPause stops the graphs' repeated updates.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

import app.comm.ChartState;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

/**
 * Result screen after surface collection, switching between two spectrum views and a trend view.
 * The chosen view lives in the shared ServiceHelper.scanState, not in this activity.
 */
public class CsSurfExpertCompletedActivity extends CustomWindow implements View.OnClickListener {

    public static final int DEFAULT_CODE = 0;

    /**
     * Created with this activity; onResume passes it to the service, so service messages go to
     * whichever surface screen resumed last.
     */
    private final CsSurfMessageHandler statusListener = new CsSurfMessageHandler(this);
    
    SpectrumGraph spectrumGraph;
    TrendGraph trendGraph;
    ImageButton spcInButton, spcOutButton, trendButton;

    @Override
    public final void showHelp() {
        // Picks the completed hint when the calibrator reports finished and the stopped hint
        // otherwise.
        String hint = getString(((SpectrumCalibrator) ServiceHelper.calcGroupC.state).isFinished() ? R.string.collectCompletedHint : R.string.collectStoppedHint);
        showOkDialog(getString(R.string.titleHelp), hint);
    }

    @Override
    public final void showMeasInfo() {
        showOkDialog(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
    }
    
    /**
     * Brings the button selection and graph visibility in line with scanState.mode. Any mode other
     * than 0 or 2 selects the spcOut button, as 1 does. The graph being left is hidden before the
     * other one is refreshed and shown.
     */
    final void updateModeButtons() {
        byte viewMode = ServiceHelper.scanState.mode;
        // Mode 2 shows the trend, modes 0 and 1 the spectrum
        if (viewMode == 2) {
            spcInButton.setSelected(false);
            spcOutButton.setSelected(false);
            trendButton.setSelected(true);
            spectrumGraph.hide();
            // updateViewMode runs before show, so the trend graph appears already refreshed for
            // the current mode.
            trendGraph.updateViewMode();
            trendGraph.show();
        } else {
            spcInButton.setSelected(viewMode == 0);
            spcOutButton.setSelected(viewMode != 0);
            trendButton.setSelected(false);
            trendGraph.hide();
            spectrumGraph.updateMode();
            spectrumGraph.show();
        }
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the process-wide uncaught exception handler with one bound to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.cs_surf_expert_completed);
        antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView) findViewById(R.id.title);
        antennaView.setTag(R.drawable.antenna_none);
        
        batteryView.setTag(R.drawable.bat_charged);
        // A non-empty result closes the screen before any views or graphs are wired.
        String result = ServiceHelper.checkServiceState(true);
        if (result != "") {
            finish();
            return;
        }

        // Step 4 of 5; the other surface screens pass 1, 2, 3 and 5.
        showSteps((byte) 4, (byte) 5);
        TextView elapsed = (TextView) findViewById(R.id.mesTime);
        ProgressBar progress = (ProgressBar) findViewById(R.id.rightProgress);
        TextView percent = (TextView) findViewById(R.id.rightPercent);
        elapsed.setText(Integer.toString(((SpectrumCalibrator) ServiceHelper.calcGroupC.state).elapsedSeconds) + " " + getString(R.string.sec));
        SpectrumCalibrator calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupC.state;
        // Once collection has completed, the bar is hidden. Otherwise it shows scanQuality against
        // a fixed secondary mark at 50: for example, quality 37 draws the bar at 37 with the
        // marker at 50.
        if (calibrator.completed) {
            progress.setVisibility(View.GONE);
        } else {
            progress.setProgress(calibrator.scanQuality);
            progress.setSecondaryProgress(50);
        }
        calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupC.state;
        // The percent text is set in both cases, even when the bar is hidden, and formatPercent
        // receives the completed flag as well as the quality.
        percent.setText(ServiceHelper.formatPercent(this, calibrator.completed, calibrator.scanQuality));

        LinearLayout intensity = (LinearLayout) findViewById(R.id.intensityBlock);
        // This result layout hides the intensity block.
        intensity.setVisibility(View.GONE);
        // Acquire graph fields
        spectrumGraph = (SpectrumGraph) findViewById(R.id.spcGraph);
        // Both models must be bound before updateModeButtons runs at the end of onCreate, since
        // it updates and shows the graphs.
        spectrumGraph.setModel(ServiceHelper.scanState.getSpectrumModel());

        trendGraph = (TrendGraph) findViewById(R.id.trendGraph);
        trendGraph.setIntTrend(ServiceHelper.scanState.getIntTrend());
         
        spcInButton = (ImageButton) findViewById(R.id.buttonSpcIn);
        spcInButton.setOnClickListener(this);
        spcOutButton = (ImageButton) findViewById(R.id.buttonSpcOut);
        spcOutButton.setOnClickListener(this);
        trendButton = (ImageButton) findViewById(R.id.buttonTrend);
        trendButton.setOnClickListener(this);
        ImageButton backButton = (ImageButton) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(this);
         
        // Current configuration
        updateModeButtons();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Stop graph updates
        spectrumGraph.stopRepeats();
        trendGraph.stopAutoRepeat();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The service check runs again on every resume, not only in onCreate.
        String warning = ServiceHelper.checkServiceState(true);
        if (warning != "") {
            finish();
            return;
        }

        // Level -1 is set by the completed test screen after a saved exit. Each surface screen
        // checks for it on resume and closes itself.
        if (ServiceHelper.service.getLevel() == -1) {
            finish();
            return;
        }

        // Claims level 4 for this screen and routes service messages to its handler.
        ServiceHelper.service.setLevel((byte) 4);
        ServiceHelper.service.setHandler(statusListener);

        // The start screen sets status 7 for collection. Returning here from any status other than
        // 3 puts the service back to status 3, phase 1.
        if (ServiceHelper.service.getStatus() != 3) {
            // Restart polling when the measuring status is not set
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);
            ServiceHelper.service.startPolling(); 
        }
    }

    /**
     * Back finishes the screen. Each mode button writes its mode (trend 2, spcIn 0, spcOut 1) only
     * when it differs from the current one. A click on the mode already active returns without
     * redrawing.
     */
    @Override
    public void onClick(View view) {
        ChartState state;
        switch (view.getId()) {
            case R.id.buttonBack: {
                finish();
                return;
            }

            case R.id.buttonTrend: {
                state = ServiceHelper.scanState;
                if (state.mode != 2) {
                    state.mode = 2;
                } else {
                    return;
                }
                break;
            }
            case R.id.buttonSpcIn:
                state = ServiceHelper.scanState;
                if (state.mode != 0) {
                    state.mode = 0;
                } else {
                    return;
                }
                break;

            case R.id.buttonSpcOut:
                state = ServiceHelper.scanState;
                if (state.mode != 1) {
                    state.mode = 1;
                } else {
                    return;
                }
                break;

            default: return;
        }

        // Reached only after the mode actually changed; repeat clicks and unknown views return
        // earlier.
        updateModeButtons();
    }
}
