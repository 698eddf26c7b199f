package com.lordalin.apps.virtuoso.test.csSurf;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.b_2;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.view.SpectrumGraph;
import com.lordalin.apps.virtuoso.view.TrendGraph;

import app.comm.ChartState;
import comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

/**
 * Result screen after surface collection, switching between two spectrum views and a trend view.
 * The chosen view lives in the shared ServiceHelper.chartState, not in this activity.
 */
public class CsSurfExpertCompletedActivity extends CustomWindow implements View.OnClickListener {

    public static final int DEFAULT_CODE = 0;

    private final CsSurfMessageHandler statusListener = new CsSurfMessageHandler(this);
    
    SpectrumGraph spectrumGraph;
    TrendGraph trendGraph;
    ImageButton spcInButton, spcOutButton, trendButton;

    @Override
    public final void updateHelpText() {
        // The calibrator's finished flag picks the completed or the stopped hint.
        String hint = getString(((SpectrumCalibrator) ServiceHelper.session.spCalibrator).isFinished() ? R.string.collectCompletedHint : R.string.collectStoppedHint);
        showOkDialog(getString(R.string.titleHelp), hint);
    }

    @Override
    public final void updateMeasInfo() {
        showOkDialog(getString(R.string.measInfo), ServiceHelper.controller.describeTest(this));
    }
    
    /**
     * Exactly one button ends up selected and one graph shown. Any mode other than 2 counts as
     * spectrum, and any such value other than 0 selects spcOut.
     */
    final void updateSurfaceButtons() {
        byte viewMode = ServiceHelper.chartState.mode;
        // Mode 2 shows the trend, modes 0 and 1 the spectrum
        if (viewMode == 2) {
            spcInButton.setSelected(false);
            spcOutButton.setSelected(false);
            trendButton.setSelected(true);
            spectrumGraph.hide();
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
        // This replaces the process-wide default handler, so the handler of the last created
        // screen is the one in effect.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        setContentView(R.layout.cs_surf_expert_completed);
        antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView) findViewById(R.id.title);
        antennaView.setTag(R.drawable.antenna_none);
        
        // Any result other than the empty literal closes the screen before the header and graphs
        // are set up.
        String result = b_2.c(R.drawable.bat_charged, batteryView, true);
        if (result != "") {
            finish();
            return;
        }

        initHeader((byte) 4, (byte) 5);
        TextView elapsed = (TextView) findViewById(R.id.mesTime);
        ProgressBar progress = (ProgressBar) findViewById(R.id.rightProgress);
        TextView percent = (TextView) findViewById(R.id.rightPercent);
        elapsed.setText(Integer.toString(((SpectrumCalibrator) ServiceHelper.session.spCalibrator).elapsed) + " " + getString(R.string.sec));
        SpectrumCalibrator calibrator = (SpectrumCalibrator) ServiceHelper.session.spCalibrator;
        if (calibrator.converged) {
            progress.setVisibility(View.GONE);
        } else {
            // The secondary mark stays at 50 whatever the quality is.
            progress.setProgress(calibrator.quality);
            progress.setSecondaryProgress(50);
        }
        calibrator = (SpectrumCalibrator) ServiceHelper.session.spCalibrator;
        percent.setText(ServiceHelper.formatPercent(this, calibrator.converged, calibrator.quality));

        LinearLayout intensity = (LinearLayout) findViewById(R.id.intensityBlock);
        intensity.setVisibility(View.GONE);
        // Acquire graph fields
        spectrumGraph = (SpectrumGraph) findViewById(R.id.spcGraph);
        // Both models must be bound before updateSurfaceButtons runs at the end of onCreate, since
        // it updates and shows the graphs.
        spectrumGraph.setModel(ServiceHelper.chartState.getSpectrumModel());

        trendGraph = (TrendGraph) findViewById(R.id.trendGraph);
        trendGraph.setIntTrend(ServiceHelper.chartState.getTrendModel());
         
        spcInButton = (ImageButton) findViewById(R.id.buttonSpcIn);
        spcInButton.setOnClickListener(this);
        spcOutButton = (ImageButton) findViewById(R.id.buttonSpcOut);
        spcOutButton.setOnClickListener(this);
        trendButton = (ImageButton) findViewById(R.id.buttonTrend);
        trendButton.setOnClickListener(this);
        ImageButton backButton = (ImageButton) findViewById(R.id.buttonBack);
        backButton.setOnClickListener(this);
         
        // Current configuration
        updateSurfaceButtons();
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
        String warning = ServiceHelper.checkServiceState(true);
        if (warning != "") {
            finish();
            return;
        }

        // Level -1 is set when the test-completed screen ends the flow. Each screen finishes on
        // seeing it, so the stack unwinds.
        if (ServiceHelper.controller.getLevel() == -1) {
            finish();
            return;
        }

        ServiceHelper.controller.setLevel((byte) 4);
        ServiceHelper.controller.setHandler(statusListener);

        // Any other status, such as the 7 set when a measurement starts, goes back to 3 with phase
        // 1, and polling is restarted.
        if (ServiceHelper.controller.getStatus() != 3) {
            // Restart polling when the measuring status is not set
            ServiceHelper.controller.setStatus((byte) 3);
            ServiceHelper.controller.setPhase((byte) 1);
            ServiceHelper.controller.startPolling(); 
        }
    }

    @Override
    public void onClick(View view) {
        ChartState state;
        // Pressing the button of the mode already active returns without redrawing. Unknown ids
        // are ignored.
        switch (view.getId()) {
            case R.id.buttonBack: {
                finish();
                return;
            }

            case R.id.buttonTrend: {
                state = ServiceHelper.chartState;
                if (state.mode != 2) {
                    state.mode = 2;
                } else {
                    return;
                }
                break;
            }
            case R.id.buttonSpcIn:
                state = ServiceHelper.chartState;
                if (state.mode != 0) {
                    state.mode = 0;
                } else {
                    return;
                }
                break;

            case R.id.buttonSpcOut:
                state = ServiceHelper.chartState;
                if (state.mode != 1) {
                    state.mode = 1;
                } else {
                    return;
                }
                break;

            default: return;
        }

        updateSurfaceButtons();
    }
}
