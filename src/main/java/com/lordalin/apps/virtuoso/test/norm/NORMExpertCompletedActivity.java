/*
 * Shows the results of a finished or stopped collection run, with a spectrum graph and a trend
 * graph that the user switches between. onCreate reads shared state through ServiceHelper. The
 * TuningController in calcGroupD.state supplies the period, the settled flag and the level for the
 * progress area. scanState supplies the spectrum and intensity-series models for the two graphs.
 * The chosen graph is stored in scanState.mode rather than in this activity, and updateModeButtons
 * turns that value into button selection and graph visibility. onResume hands the service this
 * screen's handler, and onPause stops both graphs' repeats.
 */
package com.lordalin.apps.virtuoso.test.norm;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import app.comm.ChartState;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.TuningController;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

public class NORMExpertCompletedActivity extends CustomWindow implements View.OnClickListener {

    public static final int DEFAULT_MODE = 0;

    SpectrumGraph spectrumGraph;
    TrendGraph trendGraph;
    
    ImageButton spectrumButton, trendButton;

    /**
     * One handler per activity instance, built around this activity and handed to the service on
     * every resume so service messages reach this screen.
     */
    private final ActivityMessageHandler stateListener = new ActivityMessageHandler(this);
    
    @Override
    public final void showHelp() {
        // The help text depends only on whether the controller reports a settled run: the
        // completed hint if it does, the stopped hint if it does not.
        TuningController state = (TuningController)ServiceHelper.calcGroupD.state;
        boolean isCompleted = state.isSettled();
        String text = getString(isCompleted ? R.string.collectCompletedHint : R.string.collectStoppedHint);
        showOkDialog(getString(R.string.titleHelp), text);
    }

    @Override
    public final void showMeasInfo() {
        showOkDialog(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
    }
    
    /**
     * Mode 2 selects the trend view, and any other value, including the 0 written by the spectrum
     * button, selects the spectrum. The outgoing graph is hidden before the other refreshes its
     * mode and is shown, so only one graph is visible. Both buttons are set on every call, so the
     * selection always matches the mode.
     */
    final void updateModeButtons() {
        if (ServiceHelper.scanState.mode == 2) {
            spectrumButton.setSelected(false);
            trendButton.setSelected(true);
            
            spectrumGraph.hide();
            
            trendGraph.updateViewMode();
            trendGraph.show();
        } else {
            spectrumButton.setSelected(true);
            trendButton.setSelected(false);
            
            trendGraph.hide();
            
            spectrumGraph.updateMode();
            spectrumGraph.show();
        }
    }
    
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Installed as the default handler for every thread, before the layout is inflated, so
        // exceptions thrown during the rest of setup reach it too.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        
        setContentView(R.layout.norm_expert_completed);
        
        antennaView = (ImageView)findViewById(R.id.antenna);
        batteryView = (ImageView)findViewById(R.id.battery);
        titleView = (TextView)findViewById(R.id.title);

        antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
        
        batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
        // When the check returns anything other than "", the screen closes before any service
        // fields are read below.
        String failed = ServiceHelper.checkServiceState(true);
        if (failed != "") {
            finish();
            return;
        }
        
        // testKind 4 moves both step codes up by one: kind 4 gives 5 and 6, any other kind gives 4
        // and 5. onResume applies the same shift to the service level.
        int testCode = ServiceHelper.service.testKind == 4 ? 5 : 4;
        int activityCode = ServiceHelper.service.testKind == 4 ? 6 : 5;
        showSteps(
                (byte)testCode, // test code
                (byte)activityCode);// activity code
        
        TextView mesTime = (TextView) findViewById(R.id.mesTime);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.rightProgress);
        TextView percentLabel = (TextView) findViewById(R.id.rightPercent);

        mesTime.setText(Integer.toString(((TuningController)ServiceHelper.calcGroupD.state).period) + " " + getString(R.string.sec));

        TuningController state = (TuningController)ServiceHelper.calcGroupD.state;
        // While the run is not settled, the bar shows the controller level with a fixed secondary
        // mark at 50. Once the run is settled, the bar is removed from the layout.
        if (!state.settled) {
            progressBar.setProgress(state.level);
            progressBar.setSecondaryProgress(50);
        } else {
            progressBar.setVisibility(ProgressBar.GONE);
        }
        
        state = (TuningController)ServiceHelper.calcGroupD.state;
        // The percent label also receives the settled flag, so it is formatted from both values
        // even when the bar is gone.
        percentLabel.setText(ServiceHelper.formatPercent(this, state.settled, state.level));

        LinearLayout intensityBlock = (LinearLayout)findViewById(R.id.intensityBlock);
        // This screen always hides the intensity block.
        intensityBlock.setVisibility(View.GONE);

        // Both graphs get their models before updateModeButtons runs, because that method calls
        // updateMode or updateViewMode and then show on them.
        spectrumGraph = (SpectrumGraph)findViewById(R.id.spcGraph);
        spectrumGraph.setModel(ServiceHelper.scanState.spectrum);
        
        trendGraph = (TrendGraph)findViewById(R.id.trendGraph);
        trendGraph.setIntTrend(ServiceHelper.scanState.intSeries);
        
        spectrumButton = (ImageButton) findViewById(R.id.buttonSpcIn);
        spectrumButton.setOnClickListener(this);
        trendButton = (ImageButton) findViewById(R.id.buttonTrend);
        trendButton.setOnClickListener(this);
        ((ImageButton) findViewById(R.id.buttonBack)).setOnClickListener(this);
        
        // This must come last: it dereferences both buttons and both graphs assigned above.
        updateModeButtons();
    }
    
    @Override
    public void onClick(View v) {
        // The trend and spectrum buttons return early when the shared mode already matches, so a
        // repeated tap does not redraw. Otherwise they write the new mode to scanState and then
        // refresh the views.
        switch (v.getId()) {
            case R.id.buttonBack:
                finish();
                break;
                
            case R.id.buttonTrend:
                ChartState scan = ServiceHelper.scanState;
                if (scan.mode == 2)
                    return;
                scan.mode = 2;
                updateModeButtons();
                break;
            case R.id.buttonSpcIn:
                scan = ServiceHelper.scanState;
                if (scan.mode == 0)
                    return;
                scan.mode = 0;
                updateModeButtons();
                break;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

    }

    @Override
    public final void onPause() {
        super.onPause();

        // Both graphs stop their repeating updates while the screen is not in the foreground.
        spectrumGraph.stopRepeats();
        trendGraph.stopAutoRepeat();
    }

    @Override
    public final void onResume() {
        super.onResume();

        String failed = ServiceHelper.checkServiceState(true);
        if (failed != "") {
            finish();
            return;
        }

        // A level of -1 also closes this screen. NORMTestCompletedActivity sets -1 after a
        // save-and-exit, so each screen that resumes with that level finishes in turn.
        if (ServiceHelper.service.getLevel() == -1) {
            finish();
            return;
        }

        // The service level is set to this screen's step code, which is shifted by testKind as in
        // onCreate.
        ServiceHelper.service.setLevel((byte) (ServiceHelper.service.testKind == 4 ? 5: 4));

        ServiceHelper.service.setHandler(stateListener);
        // Status 3, phase 1 and polling are applied only when the status is not already 3, so
        // repeated resumes do not restart polling.
        if (ServiceHelper.service.getStatus() != 3) {
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);
            ServiceHelper.service.startPolling();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
    
}
