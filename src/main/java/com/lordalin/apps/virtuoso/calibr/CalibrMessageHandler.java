/*
 * Routes Handler messages to one of three calibration screens, chosen by which constructor built
 * the handler, and updates that screen's views. The screen is held only weakly, so once it is gone
 * every message is dropped. message.what picks the action: battery and link icons, modem state, a
 * disconnect that closes the screen, a time readout, channel and value text, the calibration
 * result that moves on to CalibrCompletedActivity, and a restore confirmation. Link and battery
 * state are written to the static fields ServiceHelper.linkState and ServiceHelper.batteryCode,
 * which other code can read.
 */
package com.lordalin.apps.virtuoso.calibr;

import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import app.comm.ServiceHelper;

final class CalibrMessageHandler extends Handler {

	/**
	 * A weak reference, so a queued message does not keep a closed screen alive. get() returns
	 * null once the screen is collected, and each branch then skips all work.
	 */
	private final WeakReference activityRef;
	// 0: CalibrActivity, 1: CalibrCompletedActivity, 2: StartCalibrActivity
	public final int mode;

	/**
	 * Each overload sets mode from its argument's type. handleMessage relies on this to cast the
	 * referent without a type check.
	 */
	public CalibrMessageHandler(CalibrActivity activity) {
		mode = 0;
		activityRef = new WeakReference(activity);
	}

	public CalibrMessageHandler(CalibrCompletedActivity activity) {
		mode = 1;
		activityRef = new WeakReference(activity);
	}

	public CalibrMessageHandler(StartCalibrActivity activity) {
		mode = 2;
		activityRef = new WeakReference(activity);
	}

	@Override
	public final void handleMessage(Message message) {
		// The outer switch on mode picks the screen class. The inner test on message.what picks
		// the update. Any what value not listed in a branch is ignored.
		Reference myActivity = activityRef;
		int i = mode;

		switch (i) {
			case 0: {
				CalibrActivity activity = (CalibrActivity) myActivity.get();
				if (activity != null) {
					// read only, the value is not used
					int initialStateLost;

					switch (message.what) {
						case 3:
							initialStateLost = CalibrActivity.INITIAL_STATE_LOST;

							// A battery report counts as proof that the link is up. So linkState
							// goes to 1 and the antenna is reset to the normal icon below.
							ServiceHelper.linkState = 1;
							// arg1 is narrowed to a byte before use, so only its low 8 bits count.
							ServiceHelper.batteryCode = (byte) message.arg1;

							// 5 is the charging state: alternate the two charging frames
							if (ServiceHelper.batteryCode == 5) {

								// The view's tag records which charging frame is on screen, so
								// each charging report swaps frames: tag bat_charging1 shows
								// bat_charging2, and the next report goes back to frame 1. The tag
								// must hold an Integer before the first report, because it is
								// unboxed here. The else branch does not update the tag.
								if (((Integer) activity.batteryView.getTag()).intValue() == R.drawable.bat_charging1) {
									activity.batteryView.setImageResource(R.drawable.bat_charging2);
									activity.batteryView.setTag(R.drawable.bat_charging2);
								} else {
									activity.batteryView.setImageResource(R.drawable.bat_charging1);
									activity.batteryView.setTag(R.drawable.bat_charging1);
								}

							} else
								activity.batteryView.setImageResource(CustomWindow.getBatteryIcon(
										ServiceHelper.batteryCode));

							activity.antennaView.setImageResource(R.drawable.antenna);
							// The tag is kept in step with the image so that the warning toggle
							// can see which frame is showing.
							activity.antennaView.setTag(R.drawable.antenna);
							break;
						case 7:
							initialStateLost = CalibrActivity.INITIAL_STATE_LOST;
							break;
						case 6: //сообщение о состоянии модема
							// State 0 blanks the time readout to a dash. State 1 marks the link as
							// lost and flips between the two warning frames. Any other state
							// changes nothing.
							byte state = (byte) message.arg1;
							if (state == 0) {
								activity.timeView.setText(activity.getString(R.string.dash));
							} else if (state == 1) {
								ServiceHelper.linkState = 0;

								if (((Integer) activity.antennaView.getTag()).intValue() == R.drawable.antenna_warn1) {
									activity.antennaView.setImageResource(R.drawable.antenna_warn2);
									activity.antennaView.setTag(R.drawable.antenna_warn2);
								} else {
									activity.antennaView.setImageResource(R.drawable.antenna_warn1);
									activity.antennaView.setTag(R.drawable.antenna_warn1);
								}
							}
							break;
						case 2: //обрыв соединения
							// Only arg1 == 3 ends the screen. The steps run in order: stop
							// polling, show the notification, finish, then beep.
							if (message.arg1 == 3) {
								initialStateLost = CalibrActivity.INITIAL_STATE_LOST;
								ServiceHelper.service.stopPolling();

								ServiceHelper.showDisconnectedNotification(activity);
								activity.finish();
								ToneGenerator beepGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
								beepGen.startTone(ToneGenerator.TONE_PROP_BEEP);
							}

							break;
						case 8:
							initialStateLost = CalibrActivity.INITIAL_STATE_LOST;

							// The readout is the registry count followed by the seconds suffix
							// string. For example, a count of 12 gives "12" plus that suffix.
							activity.timeView.setText(Integer.toString(ServiceHelper.sensorRegistry.count) + activity.getString(R.string.sec));
							ServiceHelper.linkState = 1;

							activity.antennaView.setImageResource(R.drawable.antenna);
							activity.antennaView.setTag(R.drawable.antenna);
							break;
						case 11:
							// Both numbers are shown as plain decimal text.
							activity.channelView.setText(Integer.toString(message.arg1));
							activity.valueView.setText(Integer.toString(message.arg2));
							break;
						case 12:
							initialStateLost = CalibrActivity.INITIAL_STATE_LOST;

							String stateText;
							String messageText;
							// Maps the result code in arg1 to a message and state text pair. Codes
							// 0, 4 and 5 share the not-found/failed pair. Any code not listed
							// leaves both strings empty.
							switch (message.arg1) {
								case 4:
								case 5:
									messageText = activity.getString(R.string.kNotFound);
									stateText = activity.getString(R.string.failed);
									break;

								case 6:
									messageText = activity.getString(R.string.kNormRange);
									stateText = activity.getString(R.string.completed);
									break;
								case 7:
									messageText = activity.getString(R.string.kCorrectOK);
									stateText = activity.getString(R.string.completed);
									break;
								case 8:
									messageText = activity.getString(R.string.kCorrectFail);
									stateText = activity.getString(R.string.failed);
									break;

								case 0:
									messageText = activity.getString(R.string.kNotFound);
									stateText = activity.getString(R.string.failed);
									break;
								default:
									messageText = "";
									stateText = "";
									break;
							}

							// The service status and phase are set and polling restarts before the
							// switch, so the next screen starts with polling active.
							ServiceHelper.service.setStatus((byte) 3);

							ServiceHelper.service.setPhase((byte) 1);
							ServiceHelper.service.startPolling();

							// The texts travel as the "message" and "state" extras. finish() then
							// removes this screen, so Back does not return to it.
							Intent intent = new Intent();
							intent.setClass(activity.getApplicationContext(), CalibrCompletedActivity.class);
							intent.putExtra("message", messageText);
							intent.putExtra("state", stateText);

							activity.startActivity(intent);
							activity.finish();

							ToneGenerator beepGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
							beepGen.startTone(ToneGenerator.TONE_PROP_BEEP);
							break;
					}
				}
				break;
			}
			case 1:
				// This screen handles only the battery, modem-state and disconnect messages.
				CalibrCompletedActivity activity1 = (CalibrCompletedActivity) myActivity.get();
				if (activity1 != null) {
					// read only, the value is not used
					int initialStateLost;
					int whatMsg = message.what;
					if (whatMsg == 3) {
						initialStateLost = CalibrCompletedActivity.INITIAL_STATE_LOST;
						ServiceHelper.linkState = 1;
						ServiceHelper.batteryCode = (byte) message.arg1;

						if (ServiceHelper.batteryCode == 5) {
							if (((Integer) activity1.batteryView.getTag()).intValue() == R.drawable.bat_charging1) {
								activity1.batteryView.setImageResource(R.drawable.bat_charging2);
								activity1.batteryView.setTag(R.drawable.bat_charging2);
							} else {
								activity1.batteryView.setImageResource(R.drawable.bat_charging1);
								activity1.batteryView.setTag(R.drawable.bat_charging1);
							}
						} else
							activity1.batteryView.setImageResource(
									CustomWindow.getBatteryIcon(ServiceHelper.batteryCode));

						activity1.antennaView.setImageResource(R.drawable.antenna);
						activity1.antennaView.setTag(R.drawable.antenna);
					} else if (whatMsg == 6) {
						byte state = (byte) message.arg1;
						initialStateLost = CalibrCompletedActivity.INITIAL_STATE_LOST;
						// Unlike the CalibrActivity branch, only state 1 is acted on here, and
						// state 0 changes nothing.
						if (state == 1) {
							ServiceHelper.linkState = 0;

							if (((Integer) activity1.antennaView.getTag()).intValue() ==
									R.drawable.antenna_warn1) {
								activity1.antennaView.setImageResource(R.drawable.antenna_warn2);
								activity1.antennaView.setTag(R.drawable.antenna_warn2);
							} else {
								activity1.antennaView.setImageResource(R.drawable.antenna_warn1);
								activity1.antennaView.setTag(R.drawable.antenna_warn1);
							}
						}
					} else if (whatMsg == 2) {
						if (message.arg1 == 3) {
							initialStateLost = CalibrCompletedActivity.INITIAL_STATE_LOST;
							ServiceHelper.service.stopPolling();
							ServiceHelper.showDisconnectedNotification(activity1);
							activity1.finish();

							ToneGenerator beepGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
							beepGen.startTone(ToneGenerator.TONE_PROP_BEEP);
						}
					}
				}
				break;
			case 2:
				// Handles the same status messages as the other screens, plus message 17.
				StartCalibrActivity activity = (StartCalibrActivity) myActivity.get();
				if (activity != null) {
					// read only, the value is not used
					int initialStateLost;
					switch (message.what) {
						case 3:
							initialStateLost = StartCalibrActivity.INITIAL_STATE_LOST;

							ServiceHelper.linkState = 1;
							ServiceHelper.batteryCode = (byte) message.arg1;

							if (ServiceHelper.batteryCode == 5) {

								if (((Integer) activity.batteryView.getTag()).intValue() == R.drawable.bat_charging1) {
									activity.batteryView.setImageResource(R.drawable.bat_charging2);
									activity.batteryView.setTag(R.drawable.bat_charging2);
								} else {
									activity.batteryView.setImageResource(R.drawable.bat_charging1);
									activity.batteryView.setTag(R.drawable.bat_charging1);
								}

							} else
								activity.batteryView.setImageResource(CustomWindow.getBatteryIcon(
										ServiceHelper.batteryCode));

							activity.antennaView.setImageResource(R.drawable.antenna);
							activity.antennaView.setTag(R.drawable.antenna);
							break;
						case 6: //сообщение о состоянии модема
							byte state = (byte) message.arg1;
							initialStateLost = StartCalibrActivity.INITIAL_STATE_LOST;
							if (state == 1) {

								ServiceHelper.linkState = 0;

								if (((Integer) activity.antennaView.getTag()).intValue() == R.drawable.antenna_warn1) {
									activity.antennaView.setImageResource(R.drawable.antenna_warn2);
									activity.antennaView.setTag(R.drawable.antenna_warn2);
								} else {
									activity.antennaView.setImageResource(R.drawable.antenna_warn1);
									activity.antennaView.setTag(R.drawable.antenna_warn1);
								}
							}
							break;

						case 17:
							// On message 17 the success dialog is shown and both the start and
							// restore buttons are enabled again.
							activity.showOkDialog(activity.getString(R.string.restoreCalibration), activity.getString(R.string.calibrRestoreSuccess));
							((Button) activity.findViewById(R.id.buttonStartCalibr)).setEnabled(true);
							((Button) activity.findViewById(R.id.buttonRestoreCalibr)).setEnabled(true);
							break;

						case 2: //обрыв соединения
							if (message.arg1 == 3) {
								initialStateLost = StartCalibrActivity.INITIAL_STATE_LOST;

								ServiceHelper.service.stopPolling();
								ServiceHelper.showDisconnectedNotification(activity);
								activity.finish();
								ToneGenerator beepGen = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
								beepGen.startTone(ToneGenerator.TONE_PROP_BEEP);
							}
					}
				}
		}
	}
}
