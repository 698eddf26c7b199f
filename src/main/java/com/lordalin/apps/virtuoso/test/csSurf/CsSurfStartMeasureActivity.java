/*
 * Third step of the surface flow, where a measurement is started. Each onResume first clears what
 * an earlier run left behind: the demo dose monitor, the calcGroupC resources and the spectrum
 * file. It then runs the usual service and level checks and claims level 3. The start button loads
 * calcGroupC, turns the radius and height in the shared ParamSet into an offset, and stores a
 * summary in calculationInfo. It then switches the service to status 7, phase 3, and opens the
 * collect screen.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import app.comm.CommService;
import app.comm.CrashHandler;
import app.comm.ParamSet;
import app.comm.ServiceHelper;

public class CsSurfStartMeasureActivity extends CustomWindow implements View.OnClickListener {

    public static final int DEFAULT_CODE = 0;

    private final CsSurfMessageHandler statusListener = new CsSurfMessageHandler(this);

    @Override
    public final void showHelp() {
        showOkDialog(getString(R.string.titleHelp), getString(R.string.startMeasureSurfHint));
    }
    
    @Override
    public void onClick(View view) {
    	 Intent intent;
    	 switch (view.getId()) { 
            case R.id.buttonStart:
                // Go to the surface collect screen
                int result = ServiceHelper.calcGroupC.load(this);
                if (result != 0) {
                	showOkDialog(getString(R.string.loadFile), getString(R.string.factBgDamaged));
                	return;
                }
            
                
                ParamSet params = (ParamSet) ServiceHelper.calcGroupC.model;
                
                // Compute calibration coefficient
                float additive = params.threshold * params.threshold;
                float multiplier = params.count * params.count;
                // shape = ln((r² + h²) / h²) = ln(1 + r²/h²), with r = threshold and h = count.
                // For example, threshold 200 and count 10 give (40000 + 100) / 100 = 401. Then ln
                // 401 ≈ 5.99, so offset = 33381 / (sensitivity × 5.99).
                double shape = Math.log((additive + multiplier) / multiplier);
                // shape is zero when threshold is zero (the log of 1), and that case stores -1
                // instead of dividing.
                if (shape != 0) {
                    params.offset = (float) (33381.0 / (ServiceHelper.getState().sensitivity * shape));
                } else {
                    params.offset = -1;
                }
                
                // The summary lists sensitivity, threshold as radius and count as height, and is
                // stored on the service before polling starts.
                String devInfo = "\n" + "sensitivity: " + ServiceHelper.getState().sensitivity + "\n" + "radius: "
                        + params.threshold + "\n" + "height: " + params.count + "\n" + "\n";
                ServiceHelper.service.calculationInfo = devInfo;
                // setSpectrumStart runs first, and polling is restarted only after both status and
                // phase are set.
                ServiceHelper.service.setSpectrumStart();
                ServiceHelper.service.setStatus((byte) 7);
                ServiceHelper.service.setPhase((byte) 3);
                ServiceHelper.service.startPolling();
                intent = new Intent();
                intent.setClass(this, CsSurfCollectActivity.class);
                startActivity(intent);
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
        titleView = (TextView) findViewById(R.id.title);
        antennaView.setTag(R.drawable.antenna_none);

        batteryView.setTag(R.drawable.bat_charged);
        String result = ServiceHelper.checkServiceState(false);
        if (result != "") {
            finish();
            return;
        }
        
        showSteps((byte) 3, (byte) 5);

        // Without a service, the start button and test summary are left unwired and the screen has
        // no working start action.
        if (ServiceHelper.service == null) {
        	return;
        }
        
        ((Button) findViewById(R.id.buttonStart)).setOnClickListener(this);      
        ((TextView)findViewById(R.id.testSummary)).setText(ServiceHelper.service.describeTest(this));
        // The density block of the shared start_measure layout is hidden for this test.
        findViewById(R.id.densityBlock).setVisibility(View.GONE);
    
    }

    @Override
    public final void onStart() {
        super.onStart();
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

    @Override
    public final void onResume() {
        super.onResume();

        // In demo mode, the dose monitor is reset. Errors are ignored and the
        // field is cleared either way.
        if (ServiceHelper.demoMode) {
            if (ServiceHelper.doseMonitor != null) {
                try {
                    ServiceHelper.doseMonitor.reset();
                } catch (Exception ex) {
                    // Ignored
                } finally {
                    ServiceHelper.doseMonitor = null;
                }
            }
        }

        if (ServiceHelper.calcGroupC != null) {
            // Because calcGroupC is released here, each Start reloads it through load in onClick.
            // Coming back from the collect screen also drops what the previous run held there.
            ServiceHelper.calcGroupC.releaseAll(this);
        }

        // Reset old data
        CommService.deleteSpectrumFile();
        // The cleanup above runs before this check, so it happens even when the check then closes
        // the screen.
        String warning = ServiceHelper.checkServiceState(false);
        if (warning != "") {
            finish();
            return;
        }

        if (ServiceHelper.service.getLevel() == -1) {
            finish();
            return;
        }

        ServiceHelper.service.setLevel((byte) 3);
        ServiceHelper.service.setHandler(statusListener);

        // Any status other than 3, such as the 7 set by Start, is returned to status 3, phase 1,
        // and polling is restarted.
        if (ServiceHelper.service.getStatus() != 3) {
            ServiceHelper.service.setStatus((byte) 3);
            ServiceHelper.service.setPhase((byte) 1);
            ServiceHelper.service.startPolling();
        }
    }
}
