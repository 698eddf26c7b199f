/*
 * Results screen of the NORM flow: it shows total and mean values and three rounded gains from the
 * controller's output, and offers resuming the run or ending it. The exit button opens a dialog
 * whose choices arrive through the ExitDialogListener callbacks. Those callbacks either finish at
 * once or open SaveTestResultActivity with request code 0 or 1. onActivityResult finishes only on
 * RESULT_OK, and for code 1 it first sets service level -1, which makes the earlier NORM screens
 * finish when they next resume. The resume button instead sets level 0 and finishes.
 */
package com.lordalin.apps.virtuoso.test.norm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.comm.CrashHandler;
import app.comm.Result;
import app.comm.ServiceHelper;
import app.comm.TuningController;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.SaveTestResultActivity;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;

import dialogs.ExitDialogListener;

public class NORMTestCompletedActivity extends CustomWindow implements View.OnClickListener, ExitDialogListener {

    public static final int DEFAULT_VALUE = 0;

    private final ActivityMessageHandler stateListener = new ActivityMessageHandler(this);
    
    /**
     * The help text depends only on whether the controller reports a settled run: the completed
     * hint if it does, the stopped hint if it does not.
     */
    @Override
    public final void showHelp() {
        TuningController state = (TuningController)ServiceHelper.calcGroupD.state;
        boolean isCompleted = state.isSettled();
        String text = getString(isCompleted ? R.string.testCompletedHint : R.string.testStoppedHint);
        showOkDialog(getString(R.string.titleHelp), text);
    }
    
    @Override
    public final void showMeasInfo() {
        showOkDialog(getString(R.string.measInfo), ServiceHelper.service.describeTest(this));
    }
    
    @Override
    public final void onSaveAndFinish() {
        // Request code 1 marks this path, so a successful save also sets level -1 in
        // onActivityResult.
        startSaveActivity(1);
    }
    
    @Override
    public final void onSaveAndExit() {
        // Sets level -1 and finishes directly, without opening the save screen.
        ServiceHelper.service.setLevel((byte)-1);
        
        finish();
    }
    
    /**
     * The request code is passed through unchanged and comes back as requestCode in
     * onActivityResult. The name extra is built from the controller's start time.
     */
    final void startSaveActivity(int code) {
        Intent data = new Intent();
        data.setClass(this, SaveTestResultActivity.class);
        data.putExtra("testParams", ServiceHelper.service.buildParams());
        data.putParcelableArrayListExtra("testResults", ServiceHelper.service.buildResults());
        data.putExtra("name", ServiceHelper.service.formatLabel(this, ((TuningController)ServiceHelper.calcGroupD.state).startTime));
        startActivityForResult(data, code);
    }
    
    @Override
    public final void onDiscard() {
        // Request code 0 means a successful result finishes this screen without changing the
        // service level.
        startSaveActivity(0);
    }
    
    @Override
    public final void onDiscardAndExit() {
        finish();
    }
    
    /**
     * Dismissing the dialog leaves the screen and the service level unchanged.
     */
    @Override
    public final void onCancel() {
        
    }
    
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, and any unknown request code, leaves this screen open
        // so the user can choose again.
        switch(requestCode) {
            case 0:
                if(resultCode != RESULT_OK) {
                    return;
                }
                break;
            case 1:
                if(resultCode != RESULT_OK) {
                    return;
                }
                ServiceHelper.service.setLevel((byte)-1);
                break;
            default:
                return;
        }
        
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        
        setContentView(R.layout.norm_test_completed);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        antennaView = (ImageView)findViewById(R.id.antenna);
        batteryView = (ImageView)findViewById(R.id.battery);
        titleView = (TextView)findViewById(R.id.title);

        antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
        
        batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
        
        String failed = ServiceHelper.checkServiceState(true);
        if (failed != "") {
            finish();
            return;
        }
        
        // The same code is passed as both step arguments: 6 for testKind 4, otherwise 5.
        byte testCode = (byte)(ServiceHelper.service.testKind == 4 ? 6 : 5);
        showSteps(
                (byte)testCode,
                (byte)testCode);
        
        ((UpperCaseButton)findViewById(R.id.buttonExitFT)).setOnClickListener(this);
        UpperCaseButton resume = (UpperCaseButton)findViewById(R.id.buttonResumeSearch);
        // The extra defaults to true when absent. When it is false, the resume button is disabled
        // and gets no listener.
        boolean canContinue = getIntent().getBooleanExtra("canContinue", true);
        if (canContinue)
            resume.setOnClickListener(this);
        else resume.setEnabled(false);

        TuningController controller = (TuningController)ServiceHelper.calcGroupD.state;
        // For a run that did not settle, the subtitle is replaced with the approximate-result
        // text.
        if (!controller.isSettled()) {
            TextView subtitle = (TextView)findViewById(R.id.completedSubtitle);
            subtitle.setText(getString(R.string.normActivityApprox));
        }
        
        Result report = ((TuningController)ServiceHelper.calcGroupD.state).output;
        // The total and the mean are shown as stored integers. The gains are floats rounded with
        // Math.round, so 12.5 shows as 13 and 12.4 as 12.
        int tl = report.total;
        int tk = report.mean;
        int ki = Math.round(report.vector.gainX); // Калий
        int rai = Math.round(((TuningController)ServiceHelper.calcGroupD.state).output.vector.gainY); // Радий
        int thi = Math.round(((TuningController)ServiceHelper.calcGroupD.state).output.vector.gainZ); // Торий
        ((TextView)findViewById(R.id.bqLVal)).setText(Integer.toString(tl));
        ((TextView)findViewById(R.id.bqKgVal)).setText(Integer.toString(tk));
        ((TextView)findViewById(R.id.bqKgKVal)).setText(Integer.toString(ki));
        ((TextView)findViewById(R.id.bqKgRaVal)).setText(Integer.toString(rai));
        ((TextView)findViewById(R.id.bqKgThVal)).setText(Integer.toString(thi));
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.buttonExitFT:
            // The controller's settled flag is passed to the dialog, and its answer comes back
            // through the ExitDialogListener methods above.
            TuningController controller = (TuningController)ServiceHelper.calcGroupD.state;
            showTextDialog(getString(R.string.stopTestAsk),
                    controller.isSettled(), true);
            
            break;
        case R.id.buttonResumeSearch:
            // Level 0 makes the group and position screens finish on their next resume, while the
            // start screen stays open.
            ServiceHelper.service.setLevel((byte)0);
            
            finish();
            break;
        default:
            return;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();

        String failed = ServiceHelper.checkServiceState(true);
        if (failed != "") {
            finish();
            return;
        }

        // Level -1 also closes this screen, so it does not stay open after a save-and-exit.
        if (ServiceHelper.service.getLevel() == -1) {
            finish();
            return;
        }

        // Level 6 or 5 matches the step code shown in the header.
        ServiceHelper.service.setLevel((byte)(ServiceHelper.service.testKind == 4 ? 6 : 5));
        
        ServiceHelper.service.setHandler(stateListener);
        // Polling is restarted only when the service is not already in status 3.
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
