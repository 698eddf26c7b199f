/*
 * Routes messages from the measurement service to one of four cs-DER screens, picked by the
 * constructor used. That screen is held only weakly, and messages are dropped once it has been
 * collected. Each branch switches on msg.what. Message 6 with arg1 1 marks the link as lost and
 * blinks the antenna icon. Message 3 stores the battery code and restores the antenna, and message
 * 2 with arg1 3 ends the session. Messages 8, 9, 15 and 16 refresh live readings, stop, report
 * recalculation and complete the run, and they are handled only on the collect and expert screens.
 * ServiceHelper's static linkState and batteryCode are written here for the whole app to read.
 */
package com.lordalin.apps.virtuoso.test.csDER;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import java.lang.ref.WeakReference;

final class ActivityMessageHandler extends Handler {
	/**
	 * Raw WeakReference so one field can hold any of the four screens; handleMessage casts it by
	 * activityKind, so the kind and the referent must come from the same constructor.
	 */
	final private WeakReference activityRef;
	/**
	 * Values 0 to 3, one per constructor; 3 is served by the default branch of handleMessage.
	 */
	public final int activityKind;
	
	public ActivityMessageHandler(CsDERCollectActivity activity) {
		activityKind = 0;
		activityRef = new WeakReference(activity);
	}

	public ActivityMessageHandler(CsDERCompletedActivity activity) {
		activityKind = 1;
		activityRef = new WeakReference(activity);
	}

	public ActivityMessageHandler(CsDERExpertActivity activity) {
		activityKind = 2;
		activityRef = new WeakReference(activity);
	}

	public ActivityMessageHandler(CsDERExpertCompletedActivity activity) {
		activityKind = 3;
		activityRef = new WeakReference(activity);
	}

	/**
	 * Runs on the thread whose Looper the handler was built on, here the thread that constructs
	 * the owning activity, so the views can be touched directly.
	 */
	@Override
	public final void handleMessage(Message msg) {
		// activityKind tells which activity type the weak reference holds
		switch (activityKind) {
		case 0:
			// get() yields null after the collect screen has been collected, so late messages are
			// ignored.
			CsDERCollectActivity collectActivity = (CsDERCollectActivity)activityRef.get();

			if (collectActivity == null)
				return;

			switch (msg.what)
			{
			case 6:
				// Only the low 8 bits of arg1 are compared, e.g. 257 casts to 1 and is treated as
				// a lost link.
				switch ((byte)msg.arg1)				
				{
				// arg1 0 shows a dash instead of a stale count rate.
				case 0:
					collectActivity.intensityText.setText(collectActivity.getString(R.string.dash));
		            break;
				case 1:
					// Marks the link as lost. Messages 8 and 3 set linkState back to 1.
					ServiceHelper.linkState = 0;
					// The tag holds the id of the drawable now shown, so repeated lost-link
					// messages alternate warn1 and warn2 to blink; it relies on onCreate having
					// stored an Integer tag.
					if ((Integer)collectActivity.antennaView.getTag() == R.drawable.antenna_warn1){
						collectActivity.antennaView.setImageResource(
								R.drawable.antenna_warn2);
						collectActivity.antennaView.setTag(
								R.drawable.antenna_warn2);
					} else {
						collectActivity.antennaView.setImageResource(
								R.drawable.antenna_warn1);
						collectActivity.antennaView.setTag(
								R.drawable.antenna_warn1);
					} 
					break;
				}
	            break;
			// Message 7 is accepted and does nothing on this screen.
			case 7:
				break;
			case 9:
				// The stop reason passed on is arg1's low byte.
				collectActivity.stopMeasure((byte)msg.arg1);
				break;
			case 15:
				// arg2 is the first argument and arg1 the second, matching the expert branch.
				collectActivity.showRecalcProgress((byte)msg.arg2, (byte)msg.arg1);
	            break;
			case 16:
				// arg1 0 means the run ended on overflow and shows a long toast; the beep and
				// completion follow for every arg1.
				if (msg.arg1 == 0)
					Toast.makeText(collectActivity.getApplicationContext(), 
							collectActivity.getString(R.string.overflow), Toast.LENGTH_LONG).show();
				
				new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
				// The worker is cleared before the completed screen starts, so nothing keeps
				// computing behind it.
				ServiceHelper.calcGroupA.test.clearWorker();
				// The flag is true only for arg1 1 or 3, e.g. arg1 2 starts the completed screen
				// with it false.
				CsDERCollectActivity.startCompleted(collectActivity, msg.arg1 == 1 || msg.arg1 == 3);
	            break;				
			case 2:
				// Only arg1 3 ends the session; the service is reset before the notice so the
				// notice reflects a stopped service, then the screen closes and beeps.
				if(msg.arg1 == 3) {
					ServiceHelper.service.reset();
					ServiceHelper.showDisconnectedNotification(collectActivity);
					collectActivity.finish();
					new ToneGenerator(AudioManager.STREAM_SYSTEM,
							ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
				}
				break;			
			case 8:
				// When no calibrator exists, the whole refresh is skipped, including the linkState
				// and antenna reset.
				if (ServiceHelper.calcGroupA.test == null)
					return;
								
				// The count rate comes from the service model, e.g. 42 gives "42 " plus the cps
				// string.
				collectActivity.intensityText.setText(
						Short.toString(ServiceHelper.service.model.intensity) + " " + 
						collectActivity.getString(R.string.cps));

			    // The dose shown is the lower bound of derResult.
			    collectActivity.derCsText.setText(
			    		ServiceHelper.formatDose(ServiceHelper.calcGroupA.test.derResult.lower, collectActivity));
		    	collectActivity.mesTimeText.setText(
		    			Integer.toString(ServiceHelper.calcGroupA.test.elapsedSeconds) + " " + 
		    			collectActivity.getString(R.string.sec));
		    	collectActivity.rightProgress.setProgress(ServiceHelper.calcGroupA.test.scanQuality);
		    	collectActivity.rightPercentText.setText(
		    			ServiceHelper.formatPercent(
		    			collectActivity, ServiceHelper.calcGroupA.test.completed, ServiceHelper.calcGroupA.test.scanQuality));
			    collectActivity.yesNoGraph.refresh();
			    
				// Fresh data proves the link is up, so the lost-link blink is replaced by the
				// steady antenna.
				ServiceHelper.linkState = 1;
				collectActivity.antennaView.setImageResource(R.drawable.antenna);
				collectActivity.antennaView.setTag(
						R.drawable.antenna);
	            break;
			case 3:
				ServiceHelper.linkState = 1;
				// arg1's low byte becomes the shared battery code read elsewhere in the app.
				ServiceHelper.batteryCode = (byte)msg.arg1;
				// Code 5 blinks between two charging frames through the tag; other codes map to a
				// fixed icon and leave the tag as it was.
				if (ServiceHelper.batteryCode == 5) {
					if ((Integer)collectActivity.batteryView.getTag() == R.drawable.bat_charging1){
						collectActivity.batteryView.setImageResource(R.drawable.bat_charging2);
						collectActivity.batteryView.setTag(R.drawable.bat_charging2);
					} else {
						collectActivity.batteryView.setImageResource(R.drawable.bat_charging1);
						collectActivity.batteryView.setTag(R.drawable.bat_charging1);
					}
				} else 
					collectActivity.batteryView.setImageResource(
							CustomWindow.batteryDrawable(ServiceHelper.batteryCode));
				
				collectActivity.antennaView.setImageResource(R.drawable.antenna);
				collectActivity.antennaView.setTag(
						R.drawable.antenna);
	            break;
			}
			
			// Each screen branch returns so control never falls into the next kind's case.
			return;
		// The completed screen only tracks link and battery state and session loss; it has no live
		// readings.
		case 1:
			CsDERCompletedActivity completedActivity = (CsDERCompletedActivity)activityRef.get();

			if (completedActivity == null)
				return;

			switch (msg.what)
			{
			case 6:
				// arg1 0 is ignored here, since this screen shows no count rate.
				switch ((byte)msg.arg1)				
				{
				case 1:
					ServiceHelper.linkState = 0;
					if ((Integer)completedActivity.antennaView.getTag() == R.drawable.antenna_warn1){
						completedActivity.antennaView.setImageResource(
								R.drawable.antenna_warn2);
						completedActivity.antennaView.setTag(
								R.drawable.antenna_warn2);
					} else {
						completedActivity.antennaView.setImageResource(
								R.drawable.antenna_warn1);
						completedActivity.antennaView.setTag(
								R.drawable.antenna_warn1);
					} 
					break;
				}
	            break;
			case 2:
				if(msg.arg1 == 3) {
					ServiceHelper.service.reset();
					ServiceHelper.showDisconnectedNotification(completedActivity);
					completedActivity.finish();
					new ToneGenerator(AudioManager.STREAM_SYSTEM,
							ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
				}
				break;			
			case 3:
				ServiceHelper.linkState = 1;
				ServiceHelper.batteryCode = (byte)msg.arg1;
				if (ServiceHelper.batteryCode == 5) {
					if ((Integer)completedActivity.batteryView.getTag() == R.drawable.bat_charging1){
						completedActivity.batteryView.setImageResource(R.drawable.bat_charging2);
						completedActivity.batteryView.setTag(R.drawable.bat_charging2);
					} else {
						completedActivity.batteryView.setImageResource(R.drawable.bat_charging1);
						completedActivity.batteryView.setTag(R.drawable.bat_charging1);
					}
				} else 
					completedActivity.batteryView.setImageResource(
							CustomWindow.batteryDrawable(ServiceHelper.batteryCode));
				
				completedActivity.antennaView.setImageResource(R.drawable.antenna);
				completedActivity.antennaView.setTag(
						R.drawable.antenna);
	            break;
			}
			
			return;
		// The expert branch also drives the stop and restart cycle and the graph refresh.
		case 2:
			CsDERExpertActivity expertActivity = (CsDERExpertActivity)activityRef.get();

			if (expertActivity == null)
				return;

			switch (msg.what)
			{
			case 6:
				switch ((byte)msg.arg1)				
				{
				case 0:
					expertActivity.intensityText.setText(expertActivity.getString(R.string.dash));
		            break;
				case 1:
					ServiceHelper.linkState = 0;
					if ((Integer)expertActivity.antennaView.getTag() == R.drawable.antenna_warn1){
						expertActivity.antennaView.setImageResource(
								R.drawable.antenna_warn2);
						expertActivity.antennaView.setTag(
								R.drawable.antenna_warn2);
					} else {
						expertActivity.antennaView.setImageResource(
								R.drawable.antenna_warn1);
						expertActivity.antennaView.setTag(
								R.drawable.antenna_warn1);
					} 
					break;
				}
	            break;
			case 7:
				break;
			case 9:
				// The time monitor is stopped only in demo mode.
				if (ServiceHelper.demoMode) 
					ServiceHelper.timeMonitor.stop();
				
				byte stopReason = (byte)msg.arg1;
				// Status 9 and phase 1 are set before polling restarts, then the worker starts with the
				// stop reason taken from arg1's low byte.
				ServiceHelper.service.setStatus((byte) 9);			
				ServiceHelper.service.setPhase((byte) 1);
		    	ServiceHelper.service.startPolling();
		    	ServiceHelper.calcGroupA.test.startWorker(stopReason);
		    	break;				
			case 15:
				// arg2 is passed first as the progress, arg1 second.
				byte progress = (byte)msg.arg2;
				expertActivity.showRecalcProgress(progress, (byte)msg.arg1);
	            break;
			case 16:
				new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
				// Cleared before the result is set, as on the collect screen.
				ServiceHelper.calcGroupA.test.clearWorker();
				Intent result = new Intent();
				// "stop" is always true here and goes back to the caller through setResult.
				result.putExtra("stop", true);
				// Only stop codes 1 and 3 let the run be resumed, as on the collect screen.
				result.putExtra("canContinue", msg.arg1 == 1 || msg.arg1 == 3);
				expertActivity.setResult(Activity.RESULT_OK, result);	
				expertActivity.finish();
	            break;				
			// Message 10 is accepted and ignored.
			case 10:
				break;
			case 2:
				if(msg.arg1 == 3) {
					ServiceHelper.service.reset();
					ServiceHelper.showDisconnectedNotification(expertActivity);
					expertActivity.finish();
					new ToneGenerator(AudioManager.STREAM_SYSTEM,
							ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
				}
				break;			
			// Same readout as on the collect screen, then the graph refresh chosen by
			// scanState.mode.
			case 8:
				expertActivity.intensityText.setText(
						Short.toString(ServiceHelper.service.model.intensity) + " " + 
						expertActivity.getString(R.string.cps));

			    expertActivity.derCsText.setText(
			    		ServiceHelper.formatDose(ServiceHelper.calcGroupA.test.derResult.lower, expertActivity));
		    	expertActivity.mesTimeText.setText(
		    			Integer.toString(ServiceHelper.calcGroupA.test.elapsedSeconds) + " " + 
		    			expertActivity.getString(R.string.sec));
		    	expertActivity.rightProgress.setProgress(ServiceHelper.calcGroupA.test.scanQuality);
		    	expertActivity.rightPercentText.setText(
		    			ServiceHelper.formatPercent(
		    			expertActivity, ServiceHelper.calcGroupA.test.completed, ServiceHelper.calcGroupA.test.scanQuality));
		    	
				ServiceHelper.linkState = 1;
				expertActivity.antennaView.setImageResource(R.drawable.antenna);
				expertActivity.antennaView.setTag(
						R.drawable.antenna);

		    	// Mode 2 refreshes the trend and its buttons; any other mode refreshes the
		    	// spectrum and its zoom-up button.
		    	if (ServiceHelper.scanState.mode == 2) {
		    		expertActivity.trendGraph.refresh();
		    		expertActivity.trendGraph.updateButtons();
		    	} else {
		    		expertActivity.spectrumGraph.refresh();
		    		expertActivity.spectrumGraph.updateZoomUpButton();
		    	}
				break;
			case 3:
				ServiceHelper.linkState = 1;
				ServiceHelper.batteryCode = (byte)msg.arg1;
				if (ServiceHelper.batteryCode == 5) {
					if ((Integer)expertActivity.batteryView.getTag() == R.drawable.bat_charging1){
						expertActivity.batteryView.setImageResource(R.drawable.bat_charging2);
						expertActivity.batteryView.setTag(R.drawable.bat_charging2);
					} else {
						expertActivity.batteryView.setImageResource(R.drawable.bat_charging1);
						expertActivity.batteryView.setTag(R.drawable.bat_charging1);
					}
				} else 
					expertActivity.batteryView.setImageResource(
							CustomWindow.batteryDrawable(ServiceHelper.batteryCode));
				
				expertActivity.antennaView.setImageResource(R.drawable.antenna);
				expertActivity.antennaView.setTag(
						R.drawable.antenna);
	            break;
			}
			
			return;
		// Also taken for any kind outside 0 to 2, though the constructors only set 3 here.
		default:
			CsDERExpertCompletedActivity expertCompletedActivity = (CsDERExpertCompletedActivity)activityRef.get();

			if (expertCompletedActivity == null)
				return;

			switch (msg.what)
			{
			case 6:
				switch ((byte)msg.arg1)				
				{
				// Same lost-link blink as the other screens; other arg1 values are ignored.
				case 1:
					ServiceHelper.linkState = 0;
					if ((Integer)expertCompletedActivity.antennaView.getTag() == R.drawable.antenna_warn1){
						expertCompletedActivity.antennaView.setImageResource(
								R.drawable.antenna_warn2);
						expertCompletedActivity.antennaView.setTag(
								R.drawable.antenna_warn2);
					} else {
						expertCompletedActivity.antennaView.setImageResource(
								R.drawable.antenna_warn1);
						expertCompletedActivity.antennaView.setTag(
								R.drawable.antenna_warn1);
					} 
					break;
				}
	            break;
			case 2:
				// Same session end as the other screens: reset, notice, finish, beep.
				if(msg.arg1 == 3) {
					ServiceHelper.service.reset();
					ServiceHelper.showDisconnectedNotification(expertCompletedActivity);
					expertCompletedActivity.finish();
					new ToneGenerator(AudioManager.STREAM_SYSTEM,
							ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
				}
				break;			
			case 3:
				// Same battery handling as the other screens, including the charging blink for
				// code 5.
				ServiceHelper.linkState = 1;
				ServiceHelper.batteryCode = (byte)msg.arg1;
				if (ServiceHelper.batteryCode == 5) {
					if ((Integer)expertCompletedActivity.batteryView.getTag() == R.drawable.bat_charging1){
						expertCompletedActivity.batteryView.setImageResource(R.drawable.bat_charging2);
						expertCompletedActivity.batteryView.setTag(R.drawable.bat_charging2);
					} else {
						expertCompletedActivity.batteryView.setImageResource(R.drawable.bat_charging1);
						expertCompletedActivity.batteryView.setTag(R.drawable.bat_charging1);
					}
				} else 
					expertCompletedActivity.batteryView.setImageResource(
							CustomWindow.batteryDrawable(ServiceHelper.batteryCode));
				
				expertCompletedActivity.antennaView.setImageResource(R.drawable.antenna);
				expertCompletedActivity.antennaView.setTag(
						R.drawable.antenna);
	            break;
			}
		}
		// Reached only from the default branch after its switch.
		return;
	}
}
