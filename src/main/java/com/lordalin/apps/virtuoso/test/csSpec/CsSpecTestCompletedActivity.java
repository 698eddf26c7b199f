/*
 * Shows the end of a spectrum test using the cs137Result and the finished flag from the
 * SpectrumCalibrator in calcGroupB.state. From here the user can save, exit, resume the search or
 * open normative values. Saving goes through SaveTestResultActivity with request code 0 or 1, and
 * onActivityResult decides from that code and the result whether to close. The service level is
 * how this screen talks to earlier screens: -1 makes them finish when they resume, while 0 (resume
 * search) or the 6/5 set here do not.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import app.comm.IntQuad;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.NormativeValsActivity;
import com.lordalin.apps.virtuoso.test.SaveTestResultActivity;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;
import dialogs.ExitDialogListener;

public class CsSpecTestCompletedActivity extends CustomWindow implements View.OnClickListener, ExitDialogListener {
    /**
     * Request code used by onDiscard; when SaveTestResultActivity returns OK for it,
     * onActivityResult finishes this screen without changing the level.
     */
    public final static int REQUEST_NONE = 0;
    private final CsSpecMessageHandler observer = new CsSpecMessageHandler(this);


    /**
     * The help text depends on whether the calibrator reports the scan as finished.
     */
    @Override
    public final void showHelp() {
        SpectrumCalibrator output = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
        int res = output.isFinished() ? R.string.testCompletedHint : R.string.testStoppedHint;
        String msg = getString(res);

        showInfoDialog(getString(R.string.titleHelp), msg);
    }


    @Override
    public final void showMeasInfo() {
        String msg = ServiceHelper.service.describeTest(this);
        String title = getString(R.string.measInfo);

        showInfoDialog(title, msg);
    }


    /**
     * Uses request code 1, so an OK result sets level -1 in onActivityResult and the earlier
     * screens close too.
     */
    @Override
    public final void onSaveAndFinish() {
        startSaveResult(1);
    }


    /**
     * Sets level -1 straight away and finishes, without opening the save screen.
     */
    @Override
    public final void onSaveAndExit() {
        ServiceHelper.service.setLevel((byte) -1);
        finish();
    }


    /**
     * Passes the test parameters, the results and a label built from the scan start time. The
     * request code decides how onActivityResult reacts to the result.
     */
    final void startSaveResult(int requestCode) {
        Intent saver = new Intent();
        saver.setClass(this, SaveTestResultActivity.class);
        saver.putExtra("testParams", ServiceHelper.service.buildParams());
        saver.putParcelableArrayListExtra("testResults", ServiceHelper.service.buildResults());

        String label = ServiceHelper.service.formatLabel(this, ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanStartTime);

        saver.putExtra("name", label);

        startActivityForResult(saver, requestCode);
    }


    /**
     * Also opens the save screen, but with code 0, so an OK result only finishes this screen and
     * leaves the level as it was.
     */
    @Override
    public final void onDiscard() {
        startSaveResult(REQUEST_NONE);
    }


    @Override
    public final void onCreate(Bundle inst) {
        super.onCreate(inst);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.cs_spec_test_completed);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        antennaView = findViewById(R.id.antenna);
        batteryView = findViewById(R.id.battery);
        titleView = findViewById(R.id.title);

        int step;
        int stepCount;
        antennaView.setTag(R.drawable.antenna_none);

        // "smart" battery tag holds battery low status
        batteryView.setTag(R.drawable.bat_charged);
        String bat = ServiceHelper.checkServiceState(true);

        if (bat != "") {
            finish();
            return;
        }

        // The step equals the level set in onResume (6 or 5) for the same testKind.
        if (ServiceHelper.service.testKind == 0) {
            step = 6;
            stepCount = 6;
        } else {
            step = 5;
            stepCount = 5;
        }

        showSteps((byte) step, (byte) stepCount);

        UpperCaseButton buttonExitFT = (UpperCaseButton) findViewById(R.id.buttonExitFT);
        buttonExitFT.setOnClickListener(this);

        UpperCaseButton buttonNormVals = (UpperCaseButton) findViewById(R.id.buttonNormVals);
        buttonNormVals.setOnClickListener(this);

        final UpperCaseButton buttonBack = (UpperCaseButton) findViewById(R.id.buttonResumeSearch);

        // If the extra is missing it counts as true; false disables the resume button instead of
        // wiring it.
        Intent host = getIntent();
        boolean canContinue = host.getBooleanExtra("canContinue", true);

        if (canContinue) {
            buttonBack.setOnClickListener(this);
        } else {
            buttonBack.setEnabled(false);
        }

        SpectrumCalibrator output = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;
        String subtitle;

        // The subtitle text is replaced only for an unfinished scan; a finished scan keeps the
        // layout's own text.
        if (!output.isFinished()) {
            subtitle = getString(R.string.specActivityApprox);
            TextView debugLabel = (TextView) findViewById(R.id.completedSubtitle);
            debugLabel.setText(subtitle);
        }

        // Values are shown only when b is above 25. For example, b=26 shows both a and b, while
        // b=25 hides both blocks and shows the not-detected text. The value of a plays no part in
        // this choice.
        IntQuad results = output.cs137Result;
        final int bqKg = results.b;

        if (bqKg > 25) {
            int bqL = results.a;

            TextView bqLVal = (TextView) findViewById(R.id.bqLVal);
            bqLVal.setText(Integer.toString(bqL));

            TextView bqKgVal = (TextView) findViewById(R.id.bqKgVal);
            bqKgVal.setText(Integer.toString(bqKg));
        } else {
            ((LinearLayout) findViewById(R.id.bqKgBlock)).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.bqLBlock)).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.notDetectedBlock)).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public final void onStart() {
        super.onStart();
    }


    /**
     * Re-checks the service, finishes if the level is -1, and otherwise sets level 6 or 5 to match
     * the step shown in onCreate.
     */
    @Override
    public final void onResume() {
        super.onResume();

        String abort = ServiceHelper.checkServiceState(true);

        if (abort != "") {
            finish();
            return;
        } else {
            if (ServiceHelper.service.getLevel() == -1) {
                finish();
                return;
            } else {
                ServiceHelper.service.setLevel((ServiceHelper.service.testKind == 0) ? (byte) 6 : (byte) 5);
            }
        }

        ServiceHelper.service.setHandler(observer);

        if (ServiceHelper.service.getStatus() != 3) {
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);

            ServiceHelper.service.startPolling();
        }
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


    /**
     * Dismissing the dialog leaves the screen and the service unchanged.
     */
    @Override
    public final void onCancel() {
    }


    /**
     * The dialog opens here only with exitTest; this would step back one screen.
     */
    @Override
    public final void onDiscardAndExit() {
        // Finishes without touching the level, so the screen below resumes as usual.
        finish();
    }


    /**
     * Code 0 with OK only finishes this screen. Code 1 with OK sets level -1, then finishes. A
     * non-OK result or any other code keeps the screen open.
     */
    @Override
    protected final void onActivityResult(int requestCode, int result, Intent data) {
        switch (requestCode) {
            case 0:
                if (result != RESULT_OK) {
                    return;
                }
                break;

            case 1:
                if (result != RESULT_OK) {
                    return;
                }

                ServiceHelper.service.setLevel((byte) -1);
                break;

            default:
                return;
        }

        finish();
    }


    @Override
    public void onClick(View v) {
        Intent testLauncher;

        switch (v.getId()) {
            case R.id.buttonExitFT: {
                String ask = getString(R.string.stopTestAsk);

                // The dialog is told whether the scan finished, which is the same flag the help
                // text uses.
                SpectrumCalibrator output = (SpectrumCalibrator) ServiceHelper.calcGroupB.state;

                showConfirmDialog(ask, output.isFinished(), true);
                break;
            }

            case R.id.buttonNormVals:
                testLauncher = new Intent();
                testLauncher.setClass(this, NormativeValsActivity.class);
                startActivity(testLauncher);
                break;

            case R.id.buttonResumeSearch:
                // Level 0 is not -1, so the screen below does not close itself when it resumes.
                // Ids not listed in this switch do nothing.
                ServiceHelper.service.setLevel((byte) 0);
                finish();
                break;
        }
    }
}
