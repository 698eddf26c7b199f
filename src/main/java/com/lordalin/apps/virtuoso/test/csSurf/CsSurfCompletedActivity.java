/*
 * Shows the result of a stopped or finished surface scan, using the shared SpectrumCalibrator, and
 * lets the user save, leave, resume collection, or open the surface-activity and expert-completed
 * screens. onCreate and onResume close the screen when the service check fails or the service
 * level is -1. onResume also returns straight to collection when the level is 0; otherwise it
 * registers the handler at level 4 and moves the service to status 3. Exits go through
 * showTextDialog, whose ExitDialogListener callbacks either finish the screen or start
 * SaveTestResultActivity with request code 0 or 1. Only the code-1 path and onSaveAndExit set
 * level -1, which makes the other csSurf screens close when they next resume.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.comm.CrashHandler;
import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.test.SaveTestResultActivity;
import com.lordalin.apps.virtuoso.view.YesNoGraph;

import dialogs.ExitDialogListener;

public class CsSurfCompletedActivity extends CustomWindow implements 
	View.OnClickListener, ExitDialogListener {

	/**
	 * Request code 0 comes from onDiscard, and 1 from onSaveAndFinish. An OK result finishes this
	 * screen in both cases, but only code 1 also resets the service level.
	 */
	public static final int SAVE_REQUEST_CODE = 0; 
	
	private final CsSurfMessageHandler measureListener = new CsSurfMessageHandler(this); 
	
	
	// интерфейс CustomWindow
	
	@Override
	public final void showMeasInfo() {
		String s = ServiceHelper.service.describeTest(this); 
		showOkDialog(getString(R.string.measInfo), s);
	}

	@Override
	public final void showHelp() {
		// The help text depends on whether the calibrator reports itself finished, matching the
		// stopped or completed title chosen in onCreate.
		int type = ((SpectrumCalibrator) ServiceHelper.calcGroupC.state).isFinished() ? 
				R.string.collectCompletedHint : R.string.collectStoppedHint;
		String s = getString(type); 
		showOkDialog(getString(R.string.titleHelp), s); 
	}	
	
	
	final void resumeSearch() {
		SpectrumCalibrator csc = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
		// A calibrator that is finished but not yet flagged completed is marked completed here.
		// This makes the reopened collection screen hide its quality bar.
		if((csc.completed == false) 
				&& csc.isFinished()) {
			csc = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
			csc.completed = true; 
		}
		
		// The collection screen is started fresh and this one finishes, so the two never sit on
		// the back stack together.
		Intent intent = new Intent(); 
		intent.setClass(this, CsSurfCollectActivity.class); 
		startActivity(intent); 
		finish();
	}
    
    final void startSaveTest(int requestCode) {
		Intent intent = new Intent();
		intent.setClass(this, SaveTestResultActivity.class);
		// The save screen receives the test parameters and results built by the service, plus a
		// label made from the calibrator's scan start time.
		intent.putExtra("testParams", ServiceHelper.service.buildParams());
		intent.putParcelableArrayListExtra("testResults", ServiceHelper.service.buildResults()); 
		intent.putExtra("name", 
				ServiceHelper.service.formatLabel(this, 
						((SpectrumCalibrator) ServiceHelper.calcGroupC.state).scanStartTime)); 
		startActivityForResult(intent, requestCode);    	
    }
    
    protected @Override final void onActivityResult(int requestCode, int resultCode, Intent data){
    	switch(requestCode) {
    	case SAVE_REQUEST_CODE:
    		if(resultCode == RESULT_OK) {
    			finish(); 
    		}break;
    	case 1:
    		if(resultCode == RESULT_OK) {
    			ServiceHelper.service.setLevel((byte) -1); 
    			finish();
    		}break;
    	}
    }

    public @Override final void onBackPressed() {
		String text = getString(R.string.stopTestAsk); 
		// Back and the exit button open the same question with the same finished flag and differ
		// only in the third argument: false here, true for the button.
		showTextDialog(text, 
				((SpectrumCalibrator) ServiceHelper.calcGroupC.state).isFinished(), 
				false);
	}    
    
	/**
	 * Cancelling keeps the screen as it is.
	 */
	public @Override final void onCancel() {
	}

	public @Override final void onDiscard() {
		// Opens the save screen with request code 0; a successful save finishes this screen
		// without touching the service level.
		startSaveTest(SAVE_REQUEST_CODE);		
	}

	public @Override final void onSaveAndExit() {
		// Level -1 is the value every csSurf onResume treats as a reason to finish.
		ServiceHelper.service.setLevel((byte) -1); 
		finish();
	}

 
	public @Override final void onSaveAndFinish() {
		startSaveTest(1);
	}

	/**
	 * Exit after Back: leaves this screen without saving; the test stays as it is.
	 */
	public @Override final void onDiscardAndExit() {
		// The service level is left unchanged, so the other screens still accept it on resume.
		finish();
	}


	public @Override void onClick(View view) {
		Intent intent;
		switch(view.getId()) {
		case R.id.buttonExitST:
			String text = getString(R.string.stopTestAsk); 
			showTextDialog(text, 
					((SpectrumCalibrator) ServiceHelper.calcGroupC.state).isFinished(), 
					true);
			break;
		case R.id.buttonResumeSearch:
			resumeSearch();
			break;
		case R.id.buttonSurfaceAct:
			intent = new Intent();
			intent.setClass(this, CsSurfTestCompletedActivity.class);
			// The flag received from the collection screen is passed on, defaulting to true when
			// absent.
			intent.putExtra("canContinue", 
					getIntent().getBooleanExtra("canContinue", true)); 
			startActivity(intent);
			break;
		case R.id.buttonExpertMode:
			intent = new Intent();
			intent.setClass(this, CsSurfExpertCompletedActivity.class);
			startActivity(intent);
			break;
		}
	}


	
	// жизненный цикл

	public @Override final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		String err = ServiceHelper.checkServiceState(true);	
		if(err != "") {	// при ошибке выходим
			finish();
			return;
		}		
		
		// This check runs before the layout is inflated, so a screen that closes here never builds
		// its views.
		if(ServiceHelper.service.getLevel() == -1) {
			finish();
			return;
		}
		
		setContentView(R.layout.cs_surf_completed); 

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar); 
		
		ActionBar appBar = getSupportActionBar(); 
		appBar.setDisplayHomeAsUpEnabled(true); 
		
		antennaView = (ImageView) findViewById(R.id.antenna);
		batteryView = (ImageView) findViewById(R.id.battery);
		titleView = (TextView) findViewById(R.id.title);	
		antennaView.setTag(Integer.valueOf(R.drawable.antenna_none));
		batteryView.setTag(Integer.valueOf(R.drawable.bat_charged)); 
		
		showSteps((byte) 4, (byte) 5); 
		
		
		Button b;
		b = (Button) findViewById(R.id.buttonExitST);
		b.setOnClickListener(this);
		b = (Button) findViewById(R.id.buttonExpertMode);
		b.setOnClickListener(this);

		// An unfinished calibrator means the user stopped the scan, so both the status line and
		// the title read "stopped".
		if(((SpectrumCalibrator) ServiceHelper.calcGroupC.state).isFinished() == false) { 
			TextView state= (TextView) findViewById(R.id.statusText);
			state.setText(R.string.stopped);
			appBar.setTitle(R.string.stopped); 
		} else {
			appBar.setTitle(R.string.completed); 
		}
		
		b = (Button) findViewById(R.id.buttonSurfaceAct);
		b.setOnClickListener(this);
		
		TextView timeText = (TextView) findViewById(R.id.mesTime);
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.rightProgress);
		TextView percentText = (TextView) findViewById(R.id.rightPercent); 
		
		SpectrumCalibrator cnt = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
		timeText.setText(Integer.toString(cnt.elapsedSeconds) + " " + getString(R.string.sec));
		if(cnt.completed) {
			progressBar.setVisibility(View.GONE); 
		} else {
			progressBar.setProgress(cnt.scanQuality); 
			progressBar.setSecondaryProgress(50); 
		}
		
		percentText.setText(
				ServiceHelper.formatPercent(this, 
						cnt.completed, cnt.scanQuality)); 
		
		LinearLayout textGroup = (LinearLayout) findViewById(R.id.intensityBlock); 
		// The live intensity block is hidden because this screen shows only the stored result.
		textGroup.setVisibility(View.GONE); 
		
		YesNoGraph graph = (YesNoGraph) findViewById(R.id.ynGraph);		
		graph.setData(ServiceHelper.scanState.getYesNoData()); 

		b = (Button) findViewById(R.id.buttonResumeSearch);
		// When "canContinue" is false the resume button is disabled and gets no listener.
		if(getIntent().getBooleanExtra("canContinue", true)) {
			b.setOnClickListener(this);
		} else {
			b.setEnabled(false); 
		}
		
		cnt = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
		// A calibration notice appears only when the calibrator reports its result out of range.
		if(cnt.isOutOfRange()) {
			TextView calibrText = (TextView) findViewById(R.id.textCalibrRequired); 
			calibrText.setVisibility(View.VISIBLE); 			
		}			
	}

	public @Override final void onResume() {
		super.onResume(); 

		String err = ServiceHelper.checkServiceState(true);
		if(err != "") {
			finish();
			return;
		}
		
		if(ServiceHelper.service.getLevel() == -1) {
			finish();
			return;
		}
		
		
		int devMode = ServiceHelper.service.getLevel(); 
		
		// At level 0 the screen goes straight back to collection through resumeSearch and skips
		// handler registration.
		if(devMode == 0) {
			resumeSearch(); 
			return; 
		}
		
		ServiceHelper.service.setLevel((byte) 4); 
		ServiceHelper.service.setHandler(measureListener); 

		int mode = ServiceHelper.service.getStatus(); 
		// The service is switched only when it is not already in status 3, so repeated resumes do
		// not restart polling.
		if(mode != 3) {
			ServiceHelper.service.setStatus((byte) 3);
			ServiceHelper.service.setPhase((byte) 1);
			ServiceHelper.service.startPolling();
		}
		
		SpectrumCalibrator cnt = (SpectrumCalibrator) ServiceHelper.calcGroupC.state; 
		Button b = (Button) findViewById(R.id.buttonSurfaceAct);
		// The surface button needs a scan quality of at least 50: 49 leaves it disabled and 50
		// enables it. The check runs on every resume because quality can change while the screen
		// is away.
		b.setEnabled(cnt.scanQuality >= 50); 
	}
	
	public @Override final void onPause() {
		super.onPause(); 
	}

	public @Override final void onDestroy() {
		super.onDestroy(); 
	}
	
	public @Override final void onStart() {
		super.onStart(); 
	}
	
	public @Override final void onStop() {
		super.onStop(); 
	}
}
