/*
 * Runs the screen shown before a spectrum measurement starts. The user can set a density value on
 * the shared ActivityCalculator model. Start then loads calcGroupB, switches the service into its
 * measuring state and opens CsSpecCollectActivity. onCreate checks the service, shows the step
 * indicator and decides whether the density block appears. Each onResume clears what the previous
 * run left behind (the demo dose monitor, calcGroupB data, the spectrum file), re-checks the
 * service level, registers this screen's handler and restarts polling if needed. The density lives
 * in the static ServiceHelper.calcGroupB.model, so every screen that reads that model sees the
 * same value.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import app.comm.ActivityCalculator;
import app.comm.CommService;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import dialogs.TextInputListener;

/**
 * Waits for the user to click the "Start" button to begin data collection.
 */
public class CsSpecStartMeasureActivity extends CustomWindow implements View.OnClickListener, TextInputListener {
    /**
     * Request code passed to showInputDialog for the density dialog; onTextEntered does not look
     * at the id it gets back.
     */
    public static final int REQUEST_NONE = 0;
    /**
     * Message handler handed to the service in each onResume, so service messages reach this
     * screen while it is in front.
     */
    private final CsSpecMessageHandler observer = new CsSpecMessageHandler(this);


    @Override
    public final void showHelp() {
        String msg = getString(R.string.startMeasureSpecHint);
        showInfoDialog(getString(R.string.titleHelp), msg);
    }


    /**
     * Receives the text typed into the density dialog. Text that does not parse leaves dens at -1,
     * which fails the range test. NaN also fails both comparisons, so it is rejected too. For
     * example, "1.2" stores scale 1.2 and recomputes, while "3.5" or "abc" only shows a toast and
     * leaves scale unchanged.
     */
    @Override
    public final void onTextEntered(String code, int id) {
        float dens = -1f;

        try {
            dens = Float.parseFloat(code);
        } catch (NumberFormatException ignored) {
        }

        // accepted density range
        if (!(dens >= 0.5f && dens <= 3.0f)) {
            Toast.makeText(getApplicationContext(), getString(R.string.wrongDensity), Toast.LENGTH_SHORT).show();
            return;
        }

        // The model is shared static state. compute() runs after scale is assigned, so the values
        // it derives use the new density.
        ActivityCalculator dataConverter = (ActivityCalculator) ServiceHelper.calcGroupB.model;
        dataConverter.scale = dens;
        dataConverter.compute();

        updateDensityText();
    }


    /**
     * Shows the scale stored in the shared model, not the last text typed, so the label also
     * reflects values set elsewhere. It is called after an accepted input and on every resume.
     */
    final void updateDensityText() {
        TextView dt = findViewById(R.id.densityText);
        dt.setText(getString(R.string.density) + ": " + Float.toString(((ActivityCalculator) ServiceHelper.calcGroupB.model).scale) + getString(R.string.densityUnits));
    }


    @Override
    public void onClick(View v) {
        Intent calcLauncher;
        String title;

        switch (v.getId()) {
            case R.id.densityButton: {
                // The title shows the accepted range, and these bounds must match the ones checked
                // in onTextEntered.
                title = String.format("%1s, %2s (%3s-%4s)", getString(R.string.density), getString(R.string.densityUnits),
                        Float.valueOf(0.5f), Float.valueOf(3.0f));

                // Pre-fills the dialog with the current scale so the user edits the existing
                // value.
                String defaultDens = Float.toString(((ActivityCalculator) ServiceHelper.calcGroupB.model).scale);

                showInputDialog(getString(R.string.empty), title, (byte) 1, defaultDens, REQUEST_NONE);
                break;
            }

            case R.id.buttonStart:
                // A non-zero result from load means the data could not be loaded. The screen shows
                // an info dialog and stays put, and the service state is not touched.
                if (ServiceHelper.calcGroupB.load(this) != 0) {
                    String msg = getString(R.string.factBgDamaged);
                    String title2 = getString(R.string.loadFile);
                    showInfoDialog(title2, msg);
                    return;
                }

                // The spectrum start, status and phase are all set before startPolling, so polling
                // begins in the new state.
                ServiceHelper.service.setSpectrumStart();
                ServiceHelper.service.setStatus((byte) 7);
                ServiceHelper.service.setPhase((byte) 3);

                ServiceHelper.service.startPolling();

                calcLauncher = new Intent();
                calcLauncher.setClass(this, CsSpecCollectActivity.class);

                // This screen stays on the back stack, and onResume drops the old spectrum when the
                // user returns.
                startActivity(calcLauncher);
                break;

            default:
                break;
        }
    }


    /**
     * Sets up the view and the status icons, then closes straight away if the service check fails.
     */
    @Override
    public final void onCreate(Bundle inst) {
        super.onCreate(inst);

        // Replaces the default uncaught-exception handler for every thread in the process, not
        // just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.start_measure);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        antennaView = findViewById(R.id.antenna);
        batteryView = findViewById(R.id.battery);
        titleView = findViewById(R.id.title);

        int step;
        int stepCount;
        // The antenna icon's tag starts with the drawable id it first shows.
        antennaView.setTag(R.drawable.antenna_none);

        // "smart" battery tag holds battery low status
        batteryView.setTag(R.drawable.bat_charged);
        // A non-empty result means the screen cannot run, so it finishes before any use of
        // ServiceHelper.service.
        String bat = ServiceHelper.checkServiceState(false);

        if (bat != "") {
            finish();
            return;
        }

        // The step matches the level set in onResume (4 or 3) for the same testKind.
        if (ServiceHelper.service.testKind == 0) {
            step = 4;
            stepCount = 6;
        } else {
            step = 3;
            stepCount = 5;
        }

        showSteps((byte) step, (byte) stepCount);

        Button buttonStart = findViewById(R.id.buttonStart);
        buttonStart.setOnClickListener(this);

        TextView testSummary = findViewById(R.id.testSummary);
        testSummary.setText(ServiceHelper.service.describeTest(this));

        // densityRange is 2 when radius < histogram.d, otherwise 0 when radius >= histogram.c,
        // otherwise 1. With d=10 and c=20: radius 5 gives 2, 15 gives 1, 25 gives 0. Only 0
        // changes what is shown.
        final ActivityCalculator calculator = (ActivityCalculator) ServiceHelper.calcGroupB.model;

        int densityRange = 1;

        if (calculator.radius < calculator.histogram.d) {
            densityRange = 2;
        } else if (calculator.radius >= calculator.histogram.c) {
            densityRange = 0;
        }

        // When the block is hidden, the density button gets no click listener.
        if (densityRange == 0) {
            findViewById(R.id.densityBlock).setVisibility(View.GONE);
        } else {
            findViewById(R.id.densityButton).setOnClickListener(this);
        }
    }


    @Override
    public final void onStart() {
        super.onStart();
    }


    /**
     * Also runs when the user comes back from CsSpecCollectActivity, so this is where the previous
     * measurement is cleared.
     */
    @Override
    public final void onResume() {
        super.onResume();

        // In demo mode the dose monitor is stopped and reset. Any exception from those calls is
        // swallowed, and the finally block clears the reference either way.
        if (ServiceHelper.demoMode) {
            if (ServiceHelper.doseMonitor != null) {
                try {
                    ServiceHelper.doseMonitor.stop();
                    ServiceHelper.doseMonitor.reset();
                } catch (Exception ignored) {
                } finally {
                    ServiceHelper.doseMonitor = null;
                }
            }
        }

        // Releases the calculator data and deletes the spectrum file, so the next Start begins
        // with no old data.
        if (ServiceHelper.calcGroupB != null) {
            ServiceHelper.calcGroupB.releaseAll(this);
        }

        CommService.deleteSpectrumFile();

        String abort = ServiceHelper.checkServiceState(false);

        if (abort != "") {
            finish();
            return;
        } else {
            // CsSpecTestCompletedActivity sets level -1 when the user saves and exits, and this
            // screen then closes itself on resume.
            if (ServiceHelper.service.getLevel() == -1) {
                finish();
                return;
            } else {
                ServiceHelper.service.setLevel((ServiceHelper.service.testKind == 0) ? (byte) 4 : (byte) 3);
            }
        }

        // The handler is registered before polling may restart, so the first messages already
        // reach this screen.
        ServiceHelper.service.setHandler(observer);

        // If the status is already 3 nothing is reset. Otherwise status 3 and phase 1 are set
        // before polling starts, the same pair CsSpecTestCompletedActivity requests.
        if (ServiceHelper.service.getStatus() != 3) {
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);

            ServiceHelper.service.startPolling();
        }

        updateDensityText();
    }


    @Override
    public final void onPause() {
        super.onPause();
    }


    @Override
    public final void onStop() {
        super.onStop();
    }


    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
