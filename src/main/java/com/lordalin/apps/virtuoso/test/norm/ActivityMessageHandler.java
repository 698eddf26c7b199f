/*
 * Routes messages posted to a Handler to one of nine NORM screens, chosen once at construction and
 * held in screenIndex. The screen is kept behind a WeakReference, and each message is dropped once
 * that reference has been cleared. Every screen handles what codes 2 (connection state), 3
 * (battery) and 6 (link warning). The collect and expert screens also handle 8, 9, 15 and 16.
 * Shared state lives in static ServiceHelper fields: linkState, batteryCode and the
 * TuningController in calcGroupD.state. Icon blinking uses each ImageView's Integer tag to
 * remember the frame that is showing.
 */
package com.lordalin.apps.virtuoso.test.norm;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import java.lang.ref.WeakReference;

import app.comm.ServiceHelper;
import app.comm.TuningController;

final class ActivityMessageHandler extends Handler {
	
	/**
	 * Weak so that queued messages do not keep a closed screen reachable; handleMessage calls
	 * get() again for each message and skips the message when it returns null.
	 */
	private final WeakReference<Activity> activityRef;
	
	// Selects which activity type the reference holds
	public final int screenIndex;
	
	/**
	 * Each constructor pairs one activity class with a fixed screenIndex, and that value must
	 * match the case in handleMessage that casts to the same class, e.g. 7 for
	 * NORMStartMeasureActivity. The no-argument super() binds the handler to the Looper of the
	 * constructing thread.
	 */
	public ActivityMessageHandler(NORMStartMeasureActivity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		screenIndex = 7;
	}
	
	public ActivityMessageHandler(NORMDimsActivity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		screenIndex = 2;
	}
	
	public ActivityMessageHandler(NORMExpertActivity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		screenIndex = 3;
	}
	
	public ActivityMessageHandler(NORMCompletedActivity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		screenIndex = 1;
	}
	
	public ActivityMessageHandler(NORMExpertCompletedActivity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		screenIndex = 4;
	}
	
	public ActivityMessageHandler(NORMPositionActivity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		screenIndex = 6;
	}
	
	public ActivityMessageHandler(NORMGroupActivity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		screenIndex = 5;
	}

	public ActivityMessageHandler(NORMCollectActivity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		// Index 0 is the collect screen; besides index 3, it is the only one that also handles
		// progress, iteration and stop messages.
		screenIndex = 0;
	}

	public ActivityMessageHandler(NORMTestCompletedActivity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		// Index 8 has no case of its own and is reached through default, so any index outside 0 to
		// 7 would also be cast to NORMTestCompletedActivity.
		screenIndex = 8;
	}

	@Override
	public final void handleMessage(final Message msg) {
				
		// The outer switch picks the cast and the inner switch picks the action by msg.what; what
		// codes a screen does not list are ignored.
		switch (screenIndex) {
			case 0: { // NORMCollectActivity
				final NORMCollectActivity activity = (NORMCollectActivity)activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						case 15: { // recalculation progress
							// arg2 is passed first and arg1 second, both cut to a byte, so a value
							// above 127 wraps, e.g. 200 arrives as -56.
							activity.updateProgress((byte)msg.arg2, (byte)msg.arg1);
							break;
						}
						case 16: { // measurement stopped
							remoteMeasurementStopped(activity, msg.arg1);
							break;
						}
						case 2: { // {1} = 3 - disconnected
							onConnectionState(activity, msg.arg1);
							break;
						}
						case 3: { // {1} = battery value
							batteryInfoChanged(activity.antennaView, activity.batteryView, msg.arg1);
							break;
						}
						case 8: {
							iterationCompleted(activity);
							break;
						}
						case 9: {
							// Only the low byte of arg1 reaches stopMeasurement.
							activity.stopMeasurement((byte)msg.arg1);
							break;
						}
						case 6: {
							// Compared as a byte, so an arg1 of 256 also counts as zero. Zero
							// resets the intensity text to a dash; any other value goes to
							// blinkAntennaWarning, which acts only on 1.
							if ((byte)msg.arg1 == 0) {
								activity.intensityText.setText(activity.getString(R.string.dash));
							} else {
								blinkAntennaWarning(activity.antennaView, msg.arg1);
							}
							break;
						}
					}
				}
				break;
			}
			case 1: { // NORMCompletedActivity
				final NORMCompletedActivity activity = (NORMCompletedActivity)activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						case 2: { // {1} = 3 - disconnected
							onConnectionState(activity, msg.arg1);
							break;
						}
						case 3: { // {1} = battery value
							batteryInfoChanged(activity.antennaView, activity.batteryView, msg.arg1);
							break;
						}
						case 6: {
							// On this and the other summary screens a zero does not clear a label;
							// it reaches blinkAntennaWarning and has no effect.
							blinkAntennaWarning(activity.antennaView, msg.arg1);
							break;
						}
					}
				}
				break;
			}
			case 2: { // NORMDimsActivity
				final NORMDimsActivity activity = (NORMDimsActivity)activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						case 2: { // {1} = 3 - disconnected
							onConnectionState(activity, msg.arg1);
							break;
						}
						case 3: { // {1} = battery value
							batteryInfoChanged(activity.antennaView, activity.batteryView, msg.arg1);
							break;
						}
						case 6: {
							blinkAntennaWarning(activity.antennaView, msg.arg1);
							break;
						}
					}
				}
				break;
			}
			case 3: { // NORMExpertActivity
				final NORMExpertActivity activity = (NORMExpertActivity)activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						case 15: { // recalculation progress
							// Same argument order and byte truncation as the collect screen's
							// updateProgress.
							activity.showRecalcProgress((byte)msg.arg2, (byte)msg.arg1);
							break;
						}
						case 16: { // measurement stopped
							expertRemoteMeasurementStopped(activity, msg.arg1);
							break;
						}
						case 2: { // {1} = 3 - disconnected
							onConnectionState(activity, msg.arg1);
							break;
						}
						case 3: { // {1} = battery value
							batteryInfoChanged(activity.antennaView, activity.batteryView, msg.arg1);
							break;
						}
						case 8: {
							expertIterationCompleted(activity);
							break;
						}
						case 9: {
							// Needs no activity, because expertStopScan works only on
							// ServiceHelper state.
							expertStopScan(msg.arg1);
							break;
						}
						case 6: {
							if ((byte)msg.arg1 == 0) {
								activity.intensityLabel.setText(activity.getString(R.string.dash));
							} else {
								blinkAntennaWarning(activity.antennaView, msg.arg1);
							}
							break;
						}
					}
				}
				break;
			}
			case 4: { // NORMExpertCompletedActivity
				final NORMExpertCompletedActivity activity = (NORMExpertCompletedActivity)activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						case 2: { // {1} = 3 - disconnected
							onConnectionState(activity, msg.arg1);
							break;
						}
						case 3: { // {1} = battery value
							batteryInfoChanged(activity.antennaView, activity.batteryView, msg.arg1);
							break;
						}
						case 6: {
							blinkAntennaWarning(activity.antennaView, msg.arg1);
							break;
						}
					}
				}
				break;
			}
			case 5: { // NORMGroupActivity
				final NORMGroupActivity activity = (NORMGroupActivity)activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						case 2: { // {1} = 3 - disconnected
							onConnectionState(activity, msg.arg1);
							break;
						}
						case 3: { // {1} = battery value
							batteryInfoChanged(activity.antennaView, activity.batteryView, msg.arg1);
							break;
						}
						case 6: {
							blinkAntennaWarning(activity.antennaView, msg.arg1);
							break;
						}
					}
				}
				break;
			}
			case 6: { // NORMPositionActivity
				final NORMPositionActivity activity = (NORMPositionActivity)activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						case 2: { // {1} = 3 - disconnected
							onConnectionState(activity, msg.arg1);
							break;
						}
						case 3: { // {1} = battery value
							batteryInfoChanged(activity.antennaView, activity.batteryView, msg.arg1);
							break;
						}
						case 6: {
							blinkAntennaWarning(activity.antennaView, msg.arg1);
							break;
						}
					}
				}
				break;
			}
			case 7: { // NORMStartMeasureActivity
				final NORMStartMeasureActivity activity = (NORMStartMeasureActivity)activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						case 2: { // {1} = 3 - disconnected
							onConnectionState(activity, msg.arg1);
							break;
						}
						case 3: { // {1} = battery value
							batteryInfoChanged(activity.antennaView, activity.batteryView, msg.arg1);
							break;
						}
						case 6: {
							blinkAntennaWarning(activity.antennaView, msg.arg1);
							break;
						}
					}
				}
				break;
			}
			// Covers screenIndex 8 and any value without its own case.
			default: { // NORMTestCompletedActivity
				final NORMTestCompletedActivity activity = (NORMTestCompletedActivity)activityRef.get();
				if (activity != null) {
					switch (msg.what) {
						case 2: { // {1} = 3 - disconnected
							onConnectionState(activity, msg.arg1);
							break;
						}
						case 3: { // {1} = battery value
							batteryInfoChanged(activity.antennaView, activity.batteryView, msg.arg1);
							break;
						}
						case 6: {
							blinkAntennaWarning(activity.antennaView, msg.arg1);
							break;
						}
					}
				}
				break;
			}
		}
	}
	
	private final void onConnectionState(CustomWindow activity, int arg1) {
		// Every other connection code is ignored.
		if (arg1 == 3) {  // DISCONNECTED code
			// The service is reset and the notification is shown before the screen finishes, and
			// the beep comes last; a new ToneGenerator is built for each beep.
			ServiceHelper.service.reset();
			ServiceHelper.showDisconnectedNotification(activity);
			activity.finish();
			new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
		}
	}
	
	/**
	 * A battery report also resets linkState to 1 and restores the normal antenna icon, which ends
	 * any link-warning blinking.
	 */
	private final void batteryInfoChanged(ImageView antennaImage, ImageView batteryImage, int arg1) {
		// Any battery report is taken as proof the link is alive, which clears a warning state set
		// by blinkAntennaWarning.
		ServiceHelper.linkState = 1;
		ServiceHelper.batteryCode = (byte)arg1;
		if (ServiceHelper.batteryCode == 5) { // Battery is being charged
			// The tag must already hold an Integer; a null tag fails when it is unboxed. Repeated
			// charging reports alternate bat_charging1 and bat_charging2, so the icon animates.
			if (((Integer)batteryImage.getTag()).intValue() == R.drawable.bat_charging1) {
				batteryImage.setImageResource(R.drawable.bat_charging2);
				batteryImage.setTag(Integer.valueOf(R.drawable.bat_charging2));
			} else {
				batteryImage.setImageResource(R.drawable.bat_charging1);
				batteryImage.setTag(Integer.valueOf(R.drawable.bat_charging1));
			}
		} else { // Battery is in discharging mode
			// This branch does not update the tag, so after charging stops the tag keeps its last
			// charging frame; the next charging report compares against it, e.g. a leftover
			// bat_charging1 makes it show bat_charging2.
			batteryImage.setImageResource(CustomWindow.getBatteryDrawable(ServiceHelper.batteryCode));
		}
		// The tag is reset to antenna, so the next link warning starts from antenna_warn1.
		antennaImage.setImageResource(R.drawable.antenna);
		antennaImage.setTag(Integer.valueOf(R.drawable.antenna));
	}
	
	private final void blinkAntennaWarning(ImageView antennaImage, int arg1) {
		// Only 1 starts a warning, and linkState stays 0 until a battery report or a completed
		// collect or expert iteration sets it back to 1.
		if ((byte)arg1 == 1) {  // link warning: blink the antenna icon
			ServiceHelper.linkState = 0;
			// A tag of antenna_warn1 switches to warn2; any other tag, including the plain
			// antenna, switches to warn1.
			if (((Integer)antennaImage.getTag()).intValue() == R.drawable.antenna_warn1) {
				antennaImage.setImageResource(R.drawable.antenna_warn2);
				antennaImage.setTag(Integer.valueOf(R.drawable.antenna_warn2));
			} else {
				antennaImage.setImageResource(R.drawable.antenna_warn1);
				antennaImage.setTag(Integer.valueOf(R.drawable.antenna_warn1));
			}
		}
	}
	
	/**
	 * The controller in ServiceHelper.calcGroupD must be non-null here, since it is stopped without
	 * a check. An arg of 0 also shows the overflow toast. An arg of 1 or 3 marks the measurement as
	 * one that can continue; every other value does not.
	 */
	private final void remoteMeasurementStopped(NORMCollectActivity activity, int arg) {
		// Zero is the only value that adds the overflow toast; the beep sounds for every value.
		if (arg == 0) {
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.overflow), Toast.LENGTH_LONG).show();
		}
		new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
		((TuningController)ServiceHelper.calcGroupD.state).reset();
		// For example, arg 3 passes true and arg 0 or 2 passes false.
		NORMCollectActivity.startCompletedActivity(activity, arg == 1 || arg == 3);
	}
	
	private final void iterationCompleted(NORMCollectActivity activity) {
		// With no controller the whole update is skipped, including the antenna reset.
		if ((TuningController)ServiceHelper.calcGroupD.state != null) {
			// Intensity comes from the service model as a short, followed by the cps unit string.
			activity.intensityText.setText(Short.toString(ServiceHelper.service.model.intensity)+" "+activity.getString(R.string.cps));
			activity.timeText.setText(Integer.toString(((TuningController)ServiceHelper.calcGroupD.state).period)+" "+activity.getString(R.string.sec));
			activity.rightProgressBar.setProgress(((TuningController)ServiceHelper.calcGroupD.state).level);
			final TuningController controller = (TuningController)ServiceHelper.calcGroupD.state;
			// The percent text is built from the controller's settled and level values.
			activity.percentText.setText(ServiceHelper.formatPercent(activity, controller.settled, controller.level));
			// A completed iteration restores the link state the same way a battery report does.
			ServiceHelper.linkState = 1;
			activity.antennaView.setImageResource(R.drawable.antenna);
			activity.antennaView.setTag(Integer.valueOf(R.drawable.antenna));
		}
	}
	
	private final void expertRemoteMeasurementStopped(NORMExpertActivity activity, int arg) {
		if (arg == 0) {
			Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.overflow), Toast.LENGTH_LONG).show();
		}
		new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
		((TuningController)ServiceHelper.calcGroupD.state).reset();
		// Instead of starting a completed screen, the expert screen returns a result to whatever
		// started it, with stop set to true and canContinue.
		Intent intent = new Intent();
		intent.putExtra("stop", true);
		// Same rule as the collect screen: only 1 or 3 give true.
		intent.putExtra("canContinue", arg == 1 || arg == 3 ? true : false);
		activity.setResult(Activity.RESULT_OK, intent);
		// setResult comes before finish, so the result is set by the time the screen closes.
		activity.finish();
	}
	
	/**
	 * Unlike iterationCompleted, this does not check ServiceHelper.calcGroupD's controller for null.
	 */
	private final void expertIterationCompleted(NORMExpertActivity activity) {
		// The controller is read through calcGroupD.state three times; each read must see the same
		// non-null instance.
		activity.intensityLabel.setText(Short.toString(ServiceHelper.service.model.intensity)+" "+activity.getString(R.string.cps));
		activity.timeLabel.setText(Integer.toString(((TuningController)ServiceHelper.calcGroupD.state).period)+" "+activity.getString(R.string.sec));
		activity.progressBar.setProgress(((TuningController)ServiceHelper.calcGroupD.state).level);
		final TuningController controller = (TuningController)ServiceHelper.calcGroupD.state;
		activity.percentLabel.setText(ServiceHelper.formatPercent(activity, controller.settled, controller.level));
		ServiceHelper.linkState = 1;
		activity.antennaView.setImageResource(R.drawable.antenna);
		activity.antennaView.setTag(Integer.valueOf(R.drawable.antenna));
		// Scan mode 2 refreshes the trend graph and its buttons; any other mode refreshes the
		// spectrum graph and its zoom-up button.
		if (ServiceHelper.scanState.mode == 2) {
			activity.trendGraph.refresh();
			activity.trendGraph.updateButtons();
		} else {
			activity.spectrumGraph.refresh();
			activity.spectrumGraph.updateZoomUpButton();
		}
	}
	
	/**
	 * The alarm monitor is stopped only while ServiceHelper.demoMode is set. These are the steps
	 * of NORMCollectActivity.stopMeasurement: status 9, phase 1 polling, then the analysis. Only
	 * the low byte of arg1 reaches startWorker().
	 */
	private final void expertStopScan(int arg1) {
		// The calls go to the shared service and controller, not to an activity, so they run even
		// if the expert screen has already been closed.
		if (ServiceHelper.demoMode) ServiceHelper.alarmMonitor.stop();
		ServiceHelper.service.setStatus((byte)9);
		ServiceHelper.service.setPhase((byte)1);
		ServiceHelper.service.startPolling();
		((TuningController)ServiceHelper.calcGroupD.state).startWorker((byte)arg1);
	}

}
