/*
 * Last screen before collection: it shows the test summary and, when the Tuning model's delay and
 * limiter call for it, a density value the user can edit. The density button opens an edit dialog,
 * and its answer returns through onTextEntered, which range-checks it and writes it to
 * Tuning.scale. The start button loads calcGroupD, updates the model, switches the service to
 * status 8 and phase 3, and opens NORMCollectActivity. On every resume the screen releases
 * calcGroupD, deletes the spectrum file and puts the service back to status 3 polling, then
 * refreshes the density label.
 */
package com.lordalin.apps.virtuoso.test.norm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.comm.CommService;
import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.Tuning;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import dialogs.TextInputListener;

public class NORMStartMeasureActivity extends CustomWindow implements View.OnClickListener, TextInputListener {

    public static final int DEFAULT_VALUE = 0;

    private final ActivityMessageHandler stateListener = new ActivityMessageHandler(this);

    @Override
    public final void showHelp() {
        showOkDialog(getString(R.string.titleHelp), getString(R.string.startMeasureSpecHint));
    }
    
    @Override
    public final void onTextEntered(String inputText, int checkId) {
        // The value starts at -1, so text that fails to parse falls outside the range and gets the
        // same toast as an out-of-range number.
        float value = -1f;
        try {
            value = Float.parseFloat(inputText);
        } catch (NumberFormatException e) {}
        
        // Both bounds are inclusive. For example, "2.5" is accepted, while "0.4", "3.5" and "abc"
        // are all rejected. checkId is not used.
        boolean valid = value >= 0.5f && value <= 3f;
        
        if (valid) {
            Tuning t = (Tuning)ServiceHelper.calcGroupD.model;
            t.scale = value;
            // update runs after scale is set and before the label refresh, so the model and the
            // label both reflect the new value.
            t.update();
            updateDensityText();
        } else
            Toast.makeText(
                getApplicationContext(), getString(R.string.wrongDensity), Toast.LENGTH_SHORT).show();
    }
    
    /**
     * The label is rebuilt from the model's current scale each time. For example, a scale of 2.45
     * is shown as "2.45" between the density string and the units string.
     */
    final void updateDensityText() {
        ((TextView)findViewById(R.id.densityText)).setText(
           getString(R.string.density) + ": " + Float.toString(((Tuning)ServiceHelper.calcGroupD.model).scale) + getString(R.string.densityUnits));
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.buttonStart:
            // A non-zero load result shows the damaged-file dialog and returns, so the service
            // status is not changed and no navigation happens.
            if (ServiceHelper.calcGroupD.load(this) != 0) {
                showOkDialog(getString(R.string.loadFile), getString(R.string.factBgDamaged));
                return;
            }
            ((Tuning)ServiceHelper.calcGroupD.model).update();
            
            // The collection start, status 8, phase 3 and polling are all applied before
            // NORMCollectActivity opens.
            ServiceHelper.service.setSpectrumStart();
            ServiceHelper.service.setStatus((byte) 8);
            ServiceHelper.service.setPhase((byte) 3);
            ServiceHelper.service.startPolling();

            Intent intent = new Intent();
            intent.setClass(this, NORMCollectActivity.class);
            startActivity(intent);
            break;
        case R.id.densityButton:
            // The bounds in the prompt are the same 0.5 and 3 that onTextEntered enforces; the
            // float 3f is formatted as "3.0".
            String message = String.format("%1s, %2s (%3s-%4s)", 
                getString(R.string.density), getString(R.string.densityUnits), 0.5f, 3f);
            // The dialog is prefilled with the current scale, so an unchanged confirm re-submits
            // the same value.
            showEditDialog(getString(R.string.empty), message, (byte) 1, Float.toString(((Tuning)ServiceHelper.calcGroupD.model).scale), 0);
            break;
        default:
            return;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.start_measure);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        antennaView = (ImageView) findViewById(R.id.antenna);
        batteryView = (ImageView) findViewById(R.id.battery);
        titleView = (TextView)findViewById(R.id.title);

        antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
        
        batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
        
        String failed = ServiceHelper.checkServiceState(false);
        if (failed != "") {
            finish();
            return;
        }
        
        // Заголовок
        byte testCode = (byte)(ServiceHelper.service.testKind == 4 ? 4 : 3);
        byte activityCode = (byte)(ServiceHelper.service.testKind == 4 ? 6 : 5);
        showSteps(testCode, activityCode);

        ((Button)findViewById(R.id.buttonStart)).setOnClickListener(this);

        ((TextView)findViewById(R.id.testSummary)).setText(ServiceHelper.service.describeTest(this));
        int densityMode = 1; // По умолчанию плотность нужна и берется по выбранному типу объекта
        // densityMode is 2 when delay < limiter.d, 0 when delay >= limiter.c, and 1 otherwise. With
        // d=20 and c=30, a delay of 30 gives 0: the density block is hidden and the button gets no
        // listener.
        if (((Tuning)ServiceHelper.calcGroupD.model).delay < ((Tuning)ServiceHelper.calcGroupD.model).limiter.d)
            densityMode = 2;
        else if (((Tuning)ServiceHelper.calcGroupD.model).delay >= ((Tuning)ServiceHelper.calcGroupD.model).limiter.c) // Плотность не нужна
            densityMode = 0;
        // Modes 1 and 2 both keep the density block and attach the button listener. Only mode 0
        // hides the block and leaves the button without a listener.
        if (densityMode == 0)
            findViewById(R.id.densityBlock).setVisibility(View.GONE);
        else {
            findViewById(R.id.densityButton).setOnClickListener(this);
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

        // In demo mode the alarm monitor is stopped and reset. Any exception is ignored, and the
        // reference is cleared in finally, so later resumes skip this block.
        if (ServiceHelper.demoMode && ServiceHelper.alarmMonitor != null) {
            try {
                ServiceHelper.alarmMonitor.stop();
                ServiceHelper.alarmMonitor.reset();
            } catch (Exception e) {
                // Мог быть не запущен
            } finally {
                ServiceHelper.alarmMonitor = null;
            }
        }
        
        // When about to start or resume activity that belongs to NORM group
        if (ServiceHelper.calcGroupD != null)
            ServiceHelper.calcGroupD.releaseAll(this);
        // This runs on every resume, including returns from NORMCollectActivity, and it runs
        // before the service check can close the screen.
        CommService.deleteSpectrumFile();
        
        String failed = ServiceHelper.checkServiceState(false);
        if (failed != "") {
            finish();
            return;
        }

        // Only -1 closes this screen. Level 0 does not, unlike the group and position screens.
        if(ServiceHelper.service.getLevel() == -1){
            finish();
            return;
        }
        
        // Level 4 or 3 matches the step code chosen in onCreate.
        ServiceHelper.service.setLevel((byte)(ServiceHelper.service.testKind == 4 ? 4 : 3));
        
        ServiceHelper.service.setHandler(stateListener);
        if (ServiceHelper.service.getStatus() != 3) {
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);
            ServiceHelper.service.startPolling();
        }
        
        // The label is refreshed last, from whatever scale the earlier screens or the dialog left
        // in the model.
        updateDensityText();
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
