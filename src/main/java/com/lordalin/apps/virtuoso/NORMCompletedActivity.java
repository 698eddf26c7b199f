/*
 * Shows a NORM test after collection has stopped or completed. onCreate fills the title, status,
 * elapsed time and percent from AppState.tests.norm and wires the buttons. onResume registers
 * stateListener, switches the device to mode 3 and re-enables buttons. The resume button, and a
 * resume with connection status 0, both go back to NORMCollectActivity through returnToCollect,
 * which may set overLimit first. The other buttons open NORMTestCompletedActivity or
 * NORMExpertCompletedActivity or ask to stop. The canContinue extra from the collection screen
 * decides whether resuming is offered and is forwarded to the results screen.
 */
package com.lordalin.apps.virtuoso;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.core.AppState;
import com.lordalin.apps.virtuoso.core.CrashHandler;
import com.lordalin.apps.virtuoso.core.MeasureUtils;
import com.lordalin.apps.virtuoso.listener.ActionCallbacks;
import com.lordalin.apps.virtuoso.listener.DensityInputListener;
import com.lordalin.apps.virtuoso.view.UpperCaseButton;

public class NORMCompletedActivity extends CustomWindow implements View.OnClickListener,
                                                                   ActionCallbacks,
                                                                   DensityInputListener {

//  fields
    private final byte fullPhase = (byte)5;
    /**
     * Same phase pair as the collection screen: deviceType 4 gives phase 5 with max 6, and any
     * other type gives phase 4 with max 5.
     */
    private final byte partialPhase = (byte)4;
    /**
     * One listener per activity instance, handed to AppState.Device on each onResume that passes
     * the error and connection checks.
     */
    private final CompletedDeviceListener stateListener = new CompletedDeviceListener(this);

//  helpers
private void returnToCollect()
{
    // Before going back, a test that MeasureUtils.isCompleted deems finished gets overLimit set,
    // so the collection screen hides its bar and shows the over-100 text. A flag that is already
    // set is never cleared here.
    if (!AppState.tests.norm.overLimit)
    {
        if (MeasureUtils.isCompleted(AppState.tests.norm.percent))
        {
            AppState.tests.norm.overLimit = true;
        }
    }
    final Intent intent = new Intent();
    intent.setClass(this, NORMCollectActivity.class);
    startActivity(intent);
    // Finishing drops this screen, so the collection screen replaces it instead of stacking on top
    // of it.
    finish();
}

    @Override
    public final void showMeasurementInfo()
    {
       showMessage(getString(R.string.measInfo), AppState.Device.getMeasurementInfo(this));
    }

    @Override
    public final void saveMeasurement(final String fileName)
    {
        // A failed save shows the toast and keeps the screen. A successful one finishes without
        // touching the active screen.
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
        // On success the device's active screen is set to -1 before finishing, which
        // saveMeasurement does not do. On failure the screen stays for another try.
        if (!AppState.Device.saveReport(this, includedTrim))
        {
            Toast.makeText(getApplicationContext(), R.string.noExtStorageWrite, Toast.LENGTH_LONG).show();
        }
        else
        {
        	AppState.Device.setActiveScreen((byte)-1);
            finish();
        }
    }
	
    @Override
    public final void showHelp()
    {
        String msgText;
       // The hint depends on whether MeasureUtils.isCompleted accepts the current percent.
       if (MeasureUtils.isCompleted(AppState.tests.norm.percent))
       {
            msgText = getString(R.string.collectCompletedHint);
       }
       else
       {
            msgText = getString(R.string.collectStoppedHint);
       }
        showMessage(getString(R.string.titleHelp), msgText);
    }

    @Override
    public final void updateViews() {
        finish();
    }

    @Override
    public final void discardMeasurement() 
    {
    	// Discarding also sets the device's active screen to -1 before leaving.
    	AppState.Device.setActiveScreen((byte)-1);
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
        // Passes true as the last argument, where requestSaveReport passes false.
        showInputDialog(getString(R.string.saveMeasReport), getString(R.string.enterMeasDescript), (byte)0, "", true);
    }

    @Override
    public void onBackPressed() {
        showStopDialog(getString(R.string.stopTestAsk), MeasureUtils.isCompleted(AppState.tests.norm.percent), false);
    }

/* ========================================================================== */

    /**
     * Handles the resume, results (<code>NORMTestCompletedActivity</code>),
     * expert mode (<code>NORMExpertCompletedActivity</code>) and exit buttons.
     * A handled button is disabled afterwards.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.buttonResumeSearch:
                returnToCollect();
                break;
            case R.id.buttonSpecAct:
                intent = new Intent();
                intent.setClass(this, NORMTestCompletedActivity.class);
                // Forwards the canContinue extra this screen received, defaulting to true.
                intent.putExtra("canContinue", getIntent().getBooleanExtra("canContinue", true));
                startActivity(intent);
                break;
            case R.id.buttonExpertMode:
                intent = new Intent();
                intent.setClass(this, NORMExpertCompletedActivity.class);
                startActivity(intent);
                break;
            case R.id.buttonExitFT:
                // inTest is the MeasureUtils.isCompleted result for the current percent. The final
                // true differs from onBackPressed, which passes false.
                final boolean inTest = MeasureUtils.isCompleted(AppState.tests.norm.percent);
                showStopDialog(getString(R.string.stopTestAsk), inTest, true);
                break;
            default:
                // Views without a case return here, so they skip the disable step below.
                return;
        }
        // Disabling stops a second tap from repeating the action. buttonSpecAct, buttonExpertMode
        // and buttonExitFT are re-enabled by onResume; buttonResumeSearch leaves the screen.
        v.setEnabled(false);
    }

/* ========================================================================== */

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// An error or connection status -1 closes the screen. Status 0 sends the user back to
    	// collection instead.
    	if (AppState.getError(true) != "")
        {
            finish();
        }
        else if (AppState.Device.getConnectionStatus() == -1)
        {
            finish();       
        }
        else if (AppState.Device.getConnectionStatus() == 0)
        {
            returnToCollect();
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
            AppState.Device.setActiveScreen(curPhase); 
            AppState.Device.setListener(stateListener);
            // Mode 3 with parameter 1 is applied only when the device is in another mode, so a
            // repeated resume sends no new mode.
            if (AppState.Device.getMode() != 3)
            {
                AppState.Device.setMode((byte)3);
                AppState.Device.setModeParameter((byte)1);
                AppState.Device.applyMode();
            }
            // buttonResumeSearch is not re-enabled here. Its click leaves the screen, and with
            // canContinue false onCreate disabled it for good.
            findViewById(R.id.buttonExpertMode).setEnabled(true);
            findViewById(R.id.buttonExitFT).setEnabled(true);
            final Button buttonContinue = (Button)findViewById(R.id.buttonSpecAct);
            // The results button stays disabled until MeasureUtils.isSufficient accepts the
            // current percent.
            if (MeasureUtils.isSufficient(AppState.tests.norm.percent))
            {
                buttonContinue.setEnabled(true);
            }
            else
            {
                buttonContinue.setEnabled(false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs CrashHandler as the process-wide default for uncaught exceptions on threads
        // without their own handler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        final Toolbar toolbar;
        final ActionBar actionBar;
        UpperCaseButton buttonExitFT;
        setContentView(R.layout.norm_completed);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.a(true);
        antennaView = (ImageView)findViewById(R.id.antenna);
        batteryView = (ImageView)findViewById(R.id.battery);
        titleView = (TextView)findViewById(R.id.title);
        antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
        batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
        // Unlike the collection screen, onCreate also finishes on connection status -1 before
        // wiring any button.
        if (AppState.getError(true) != "")
        {
            finish();
        }
        else if (AppState.Device.getConnectionStatus() == -1)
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
            buttonExitFT = (UpperCaseButton)findViewById(R.id.buttonExitFT);
            buttonExitFT.setOnClickListener(this);
            final UpperCaseButton buttonExpertMode = (UpperCaseButton)findViewById(R.id.buttonExpertMode);
            buttonExpertMode.setOnClickListener(this);
            // A percent that isCompleted rejects sets both the status text and the title to
            // stopped. Otherwise the title reads completed.
            if (!MeasureUtils.isCompleted(AppState.tests.norm.percent))
            {
                final TextView tView = (TextView)findViewById(R.id.statusText);
                tView.setText(R.string.stopped);
                actionBar.a(R.string.stopped);
            }
            else
            {
                actionBar.a(R.string.completed);
            }
            final UpperCaseButton buttonSpecAct = (UpperCaseButton)findViewById(R.id.buttonSpecAct);
            buttonSpecAct.setOnClickListener(this);
            final TextView timeView = (TextView)findViewById(R.id.mesTime);
            final ProgressBar progressBar = (ProgressBar)findViewById(R.id.rightProgress);
            final TextView percentView = (TextView)findViewById(R.id.rightPercent);
            timeView.setText(Integer.toString(AppState.tests.norm.seconds)+" "+getString(R.string.sec));
            // Secondary progress marks the 50 point. With overLimit set, the bar is hidden and the
            // over-100 text replaces the number.
            progressBar.setSecondaryProgress(50);
            progressBar.setProgress(AppState.tests.norm.percent);
            if (AppState.tests.norm.overLimit)
            {
                progressBar.setVisibility(View.GONE);
                percentView.setText(getString(R.string.more100Percent));
            }
            else
            {
                percentView.setText(Short.toString(AppState.tests.norm.percent)+" "+getString(R.string.percent));
            }
            // The count rate block is hidden on this screen.
            final LinearLayout ll = (LinearLayout)findViewById(R.id.intensityBlock);
            ll.setVisibility(View.GONE);
            final UpperCaseButton buttonContinue = (UpperCaseButton)findViewById(R.id.buttonResumeSearch);
            // Defaults to true when the extra is absent. When false, the button gets no listener
            // and is disabled, and onResume never re-enables it.
            final boolean canContinue = getIntent().getBooleanExtra("canContinue", true);
            if (canContinue)
            {
                buttonContinue.setOnClickListener(this);
            }
            else
            {
                buttonContinue.setEnabled(false);
            }
            // The calibration notice appears only when the norm test reports that calibration is
            // required.
            if (AppState.tests.norm.isCalibrationRequired())
            {
                final TextView textCalibrRequired = (TextView)findViewById(R.id.textCalibrRequired);
                textCalibrRequired.setVisibility(View.VISIBLE);
            }
        } 
    }

}
