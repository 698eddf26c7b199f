/*
 * Dispatches Android messages to one of nine spectrum-test screens and updates that screen's views
 * and the static state kept in ServiceHelper. The screen is fixed at construction by a page kind.
 * handleMessage first switches on the page kind and fetches the activity from a weak reference,
 * dropping the message if the activity has been collected; it then switches on msg.what. Every
 * page handles disconnection, battery reports and signal state 1 the same way. The expert and
 * collect pages also handle recalculation progress, data updates, measurement stop and analysis
 * completion, which read the SpectrumCalibrator held in ServiceHelper.calcGroupB.state. Battery
 * and antenna icons record their current drawable id in the view tag, so each view must already
 * hold an Integer tag before the first message that toggles it.
 */
package com.lordalin.apps.virtuoso.test.csSpec;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

import java.lang.ref.WeakReference;

/**
 * One handler class serves all the pages; the constructor overload picks the page kind, which
 * decides which branch of handleMessage runs. Handler's no-argument constructor binds it to the
 * creating thread's Looper, so the view updates below rely on it being built on the UI thread.
 */
final class CsSpecMessageHandler extends Handler {
	
	/**
	 * Page kinds compared against pageKind. The test-completed page has no constant here and uses
	 * 8, which no case label matches.
	 */
	private static final int COLLECT_KIND = 0;
	private static final int COMPLETED_KIND = 1;
	private static final int DIMS_KIND = 2;
	private static final int EXPERT_KIND = 3;
	private static final int EXPERT_COMPLETED_KIND = 4;
	private static final int GROUP_KIND = 5;
	private static final int POSITION_KIND = 6;
	private static final int START_TEST_KIND = 7;
	
	/**
	 * Values of msg.what that handleMessage understands; a code missing from a page's inner switch
	 * is ignored for that page.
	 */
	private static final int DISCONNECTED_COMMAND = 2;
	private static final int BATTERY_STATE_COMMAND = 3;
	private static final int SIGNAL_STATE_COMMAND = 6;
	private static final int DATA_UPDATED_COMMAND = 8;
	private static final int STOP_MEASUREMENT_COMMAND = 9;
	private static final int PROGRESS_RECALC_COMMAND = 15;
	private static final int ANALYSIS_DONE_COMMAND = 16;
	
	/**
	 * Value of arg1 on a disconnect message that tears the page down; a disconnect message with
	 * any other arg1 leaves the page untouched.
	 */
	private static final int CONNECTION_LOST = 3;
	// battery state code shown with the blinking charging icon
	private static final int EXTERNAL_POWER = 5;
	
	/**
	 * Raw WeakReference to the page. Each branch casts get() back to the activity type matching
	 * pageKind, so the referent's class and pageKind must agree or the cast throws
	 * ClassCastException.
	 */
	private final WeakReference activityRef;
	/**
	 * Set once by the constructor and never changed; it selects the outer branch of handleMessage
	 * for every message.
	 */
	private final int pageKind;
	
	/**
	 * Each overload stores the activity weakly and records its page kind. For example, passing a
	 * CsSpecGroupActivity sets pageKind 5, which is the kind the GROUP_KIND branch casts for.
	 */
	public CsSpecMessageHandler(CsSpecStartMeasureActivity activity) {
		this.activityRef = new WeakReference(activity);
		this.pageKind = 7;
	}
	
	public CsSpecMessageHandler(CsSpecPositionActivity activity) {
		this.activityRef = new WeakReference(activity);
		this.pageKind = 6;
	}	
	
	public CsSpecMessageHandler(CsSpecGroupActivity activity) {
		this.activityRef = new WeakReference(activity);
		this.pageKind = 5;
	}
	
	public CsSpecMessageHandler(CsSpecExpertActivity activity) {
		this.activityRef = new WeakReference(activity);
		this.pageKind = 3;
	}	
	
	public CsSpecMessageHandler(CsSpecExpertCompletedActivity activity) {
		this.activityRef = new WeakReference(activity);
		this.pageKind = 4;
	}
	
	public CsSpecMessageHandler(CsSpecDimsActivity activity) {
		this.activityRef = new WeakReference(activity);
		this.pageKind = 2;
	}
	
	public CsSpecMessageHandler(CsSpecCompletedActivity activity) {
		this.activityRef = new WeakReference(activity);
		this.pageKind = 1;
	}
	
	/**
	 * The test-completed page gets kind 8, which matches no case label, so its messages are
	 * handled by the default branch.
	 */
	public CsSpecMessageHandler(CsSpecTestCompletedActivity activity) {
		this.activityRef = new WeakReference(activity);
		this.pageKind = 8;
	}
	
	public CsSpecMessageHandler(CsSpecCollectActivity activity) {
		this.activityRef = new WeakReference(activity);
		this.pageKind = 0;
	}
	
	/**
	 * Runs on the Looper thread for each queued message. The outer switch picks the page and the
	 * inner switch on msg.what picks the action. A collected activity or an unlisted what turns
	 * the call into a no-op. Only arg1 and arg2 are read; obj is never used.
	 */
	@Override
	public final void handleMessage(final Message msg) {
		switch (pageKind) {
		// The default branch serves pageKind 8 and any other value outside 0 to 7, and its cast
		// assumes the referent is a CsSpecTestCompletedActivity.
		default:	CsSpecTestCompletedActivity csSpecTestCompletedActTmp = (CsSpecTestCompletedActivity) activityRef.get();
						// Null means the activity was collected after the message was posted, and
						// the message is then dropped without effect.
						if (csSpecTestCompletedActTmp != null) {
							switch (msg.what) {	
							case DISCONNECTED_COMMAND:
									// On a lost connection the shared service is reset, a
									// notification is shown, the page is closed and a beep plays.
									// finish() only schedules the close, so the tone still starts
									// after it.
									if (msg.arg1 == CONNECTION_LOST) {
										ServiceHelper.service.reset();
										ServiceHelper.showDisconnectedNotification(csSpecTestCompletedActTmp);
										csSpecTestCompletedActTmp.finish();
										// A new ToneGenerator at maximum volume on the system
										// stream is created for each beep.
										ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
										tg.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
									break;
							case BATTERY_STATE_COMMAND:
									// A battery report counts as proof that the link is alive, so
									// linkState becomes 1 and the antenna is reset to its normal
									// icon after the battery switch.
									ServiceHelper.linkState = 1;
									// arg1 is narrowed to a byte before it is stored, so only its
									// low eight bits count. For example, 261 becomes 5 and takes
									// the charging path.
									ServiceHelper.batteryCode = (byte) msg.arg1;
									switch (ServiceHelper.batteryCode) {
									case EXTERNAL_POWER:	
											// Toggle driven by the tag, which holds the drawable
											// id now shown. If that id is bat_charging1 the view
											// switches to bat_charging2; otherwise it switches to
											// bat_charging1. Consecutive code-5 reports therefore
											// alternate between the two images. Unboxing the tag
											// requires it to be a non-null Integer.
											if (R.drawable.bat_charging1 == (Integer) csSpecTestCompletedActTmp.batteryView.getTag()) {
												csSpecTestCompletedActTmp.batteryView.setImageResource(R.drawable.bat_charging2);
												csSpecTestCompletedActTmp.batteryView.setTag(R.drawable.bat_charging2);
											} else {
												csSpecTestCompletedActTmp.batteryView.setImageResource(R.drawable.bat_charging1);
												csSpecTestCompletedActTmp.batteryView.setTag(R.drawable.bat_charging1);
											}
											break;
										default:
											// Every other code is mapped to an image by
											// CustomWindow.toImageId. This path leaves the tag as
											// it was, so the last charging id still decides which
											// charging image appears first when code 5 returns.
											csSpecTestCompletedActTmp.batteryView.setImageResource(CustomWindow.toImageId(ServiceHelper.batteryCode));
											break;
									}
									// The antenna tag is written together with the image so that
									// the warning toggle in the signal branch starts from a known
									// id.
									csSpecTestCompletedActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecTestCompletedActTmp.antennaView.setTag(R.drawable.antenna);
									break;
							case SIGNAL_STATE_COMMAND:
									// Only signal state 1, after narrowing to a byte, marks the
									// link as lost and flashes the warning antenna; this page
									// ignores every other state.
									if ((byte) msg.arg1 == 1) {
										ServiceHelper.linkState = 0;
										// The same two-image toggle as the battery icon. If warn1
										// is shown it becomes warn2, and anything else, including
										// the normal antenna, becomes warn1.
										if (R.drawable.antenna_warn1 == (Integer) csSpecTestCompletedActTmp.antennaView.getTag()) {
											csSpecTestCompletedActTmp.antennaView.setImageResource(R.drawable.antenna_warn2);
											csSpecTestCompletedActTmp.antennaView.setTag(R.drawable.antenna_warn2);
										} else {
											csSpecTestCompletedActTmp.antennaView.setImageResource(R.drawable.antenna_warn1);
											csSpecTestCompletedActTmp.antennaView.setTag(R.drawable.antenna_warn1);
										}
									}
									break;
							}
						}
						break;
		// The start-measure page (kind 7) reacts to the same three messages, with the same
		// effects, as the default branch.
		case START_TEST_KIND:	CsSpecStartMeasureActivity csSpecStartMeasureActTmp = (CsSpecStartMeasureActivity) activityRef.get();
						if (csSpecStartMeasureActTmp != null) {
							switch (msg.what) {	
							case DISCONNECTED_COMMAND:
									if (msg.arg1 == CONNECTION_LOST) {
										ServiceHelper.service.reset();
										ServiceHelper.showDisconnectedNotification(csSpecStartMeasureActTmp);
										csSpecStartMeasureActTmp.finish();
										ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
										tg.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
									break;
							case BATTERY_STATE_COMMAND:
									ServiceHelper.linkState = 1;
									ServiceHelper.batteryCode = (byte) msg.arg1;
									switch (ServiceHelper.batteryCode) {
									case EXTERNAL_POWER:	
											if (R.drawable.bat_charging1 == (Integer) csSpecStartMeasureActTmp.batteryView.getTag()) {
												csSpecStartMeasureActTmp.batteryView.setImageResource(R.drawable.bat_charging2);
												csSpecStartMeasureActTmp.batteryView.setTag(R.drawable.bat_charging2);
											} else {
												csSpecStartMeasureActTmp.batteryView.setImageResource(R.drawable.bat_charging1);
												csSpecStartMeasureActTmp.batteryView.setTag(R.drawable.bat_charging1);
											}
											break;
										default:
											csSpecStartMeasureActTmp.batteryView.setImageResource(CustomWindow.toImageId(ServiceHelper.batteryCode));
											break;
									}
									csSpecStartMeasureActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecStartMeasureActTmp.antennaView.setTag(R.drawable.antenna);
									break;
							case SIGNAL_STATE_COMMAND:
									if ((byte) msg.arg1 == 1) {
										ServiceHelper.linkState = 0;
										if (R.drawable.antenna_warn1 == (Integer) csSpecStartMeasureActTmp.antennaView.getTag()) {
											csSpecStartMeasureActTmp.antennaView.setImageResource(R.drawable.antenna_warn2);
											csSpecStartMeasureActTmp.antennaView.setTag(R.drawable.antenna_warn2);
										} else {
											csSpecStartMeasureActTmp.antennaView.setImageResource(R.drawable.antenna_warn1);
											csSpecStartMeasureActTmp.antennaView.setTag(R.drawable.antenna_warn1);
										}
									}
									break;
							}
						}
						break;
		// The position page (kind 6) handles only the three common messages, exactly as the
		// default branch does.
		case POSITION_KIND:	CsSpecPositionActivity csSpecPositionActTmp = (CsSpecPositionActivity) activityRef.get();
						if (csSpecPositionActTmp != null) {
							switch (msg.what) {	
							case DISCONNECTED_COMMAND:
									if (msg.arg1 == CONNECTION_LOST) {
										ServiceHelper.service.reset();
										ServiceHelper.showDisconnectedNotification(csSpecPositionActTmp);
										csSpecPositionActTmp.finish();
										ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
										tg.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
									break;
							case BATTERY_STATE_COMMAND:
									ServiceHelper.linkState = 1;
									ServiceHelper.batteryCode = (byte) msg.arg1;
									switch (ServiceHelper.batteryCode) {
									case EXTERNAL_POWER:	
											if (R.drawable.bat_charging1 == (Integer) csSpecPositionActTmp.batteryView.getTag()) {
												csSpecPositionActTmp.batteryView.setImageResource(R.drawable.bat_charging2);
												csSpecPositionActTmp.batteryView.setTag(R.drawable.bat_charging2);
											} else {
												csSpecPositionActTmp.batteryView.setImageResource(R.drawable.bat_charging1);
												csSpecPositionActTmp.batteryView.setTag(R.drawable.bat_charging1);
											}
											break;
										default:
											csSpecPositionActTmp.batteryView.setImageResource(CustomWindow.toImageId(ServiceHelper.batteryCode));
											break;
									}
									csSpecPositionActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecPositionActTmp.antennaView.setTag(R.drawable.antenna);
									break;
							case SIGNAL_STATE_COMMAND:
									if ((byte) msg.arg1 == 1) {
										ServiceHelper.linkState = 0;
										if (R.drawable.antenna_warn1 == (Integer) csSpecPositionActTmp.antennaView.getTag()) {
											csSpecPositionActTmp.antennaView.setImageResource(R.drawable.antenna_warn2);
											csSpecPositionActTmp.antennaView.setTag(R.drawable.antenna_warn2);
										} else {
											csSpecPositionActTmp.antennaView.setImageResource(R.drawable.antenna_warn1);
											csSpecPositionActTmp.antennaView.setTag(R.drawable.antenna_warn1);
										}
									}
									break;
							}
						}
						break;
		// The group page (kind 5) handles only the three common messages, exactly as the default
		// branch does.
		case GROUP_KIND:	CsSpecGroupActivity csSpecGroupActTmp = (CsSpecGroupActivity) activityRef.get();
						if (csSpecGroupActTmp != null) {
							switch (msg.what) {	
							case DISCONNECTED_COMMAND:
									if (msg.arg1 == CONNECTION_LOST) {
										ServiceHelper.service.reset();
										ServiceHelper.showDisconnectedNotification(csSpecGroupActTmp);
										csSpecGroupActTmp.finish();
										ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
										tg.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
									break;
							case BATTERY_STATE_COMMAND:
									ServiceHelper.linkState = 1;
									ServiceHelper.batteryCode = (byte) msg.arg1;
									switch (ServiceHelper.batteryCode) {
									case EXTERNAL_POWER:	
											if (R.drawable.bat_charging1 == (Integer) csSpecGroupActTmp.batteryView.getTag()) {
												csSpecGroupActTmp.batteryView.setImageResource(R.drawable.bat_charging2);
												csSpecGroupActTmp.batteryView.setTag(R.drawable.bat_charging2);
											} else {
												csSpecGroupActTmp.batteryView.setImageResource(R.drawable.bat_charging1);
												csSpecGroupActTmp.batteryView.setTag(R.drawable.bat_charging1);
											}
											break;
										default:
											csSpecGroupActTmp.batteryView.setImageResource(CustomWindow.toImageId(ServiceHelper.batteryCode));
											break;
									}
									csSpecGroupActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecGroupActTmp.antennaView.setTag(R.drawable.antenna);
									break;
							case SIGNAL_STATE_COMMAND:
									if ((byte) msg.arg1 == 1) {
										ServiceHelper.linkState = 0;
										if (R.drawable.antenna_warn1 == (Integer) csSpecGroupActTmp.antennaView.getTag()) {
											csSpecGroupActTmp.antennaView.setImageResource(R.drawable.antenna_warn2);
											csSpecGroupActTmp.antennaView.setTag(R.drawable.antenna_warn2);
										} else {
											csSpecGroupActTmp.antennaView.setImageResource(R.drawable.antenna_warn1);
											csSpecGroupActTmp.antennaView.setTag(R.drawable.antenna_warn1);
										}
									}
									break;
							}
						}
						break;
			// The dims page (kind 2) handles only the three common messages, exactly as the
			// default branch does.
			case DIMS_KIND: CsSpecDimsActivity csSpecDimsActTmp = (CsSpecDimsActivity) activityRef.get();
						if (csSpecDimsActTmp != null) {
							switch (msg.what) {	
							case DISCONNECTED_COMMAND:
									if (msg.arg1 == CONNECTION_LOST) {
										ServiceHelper.service.reset();
										ServiceHelper.showDisconnectedNotification(csSpecDimsActTmp);
										csSpecDimsActTmp.finish();
										ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
										tg.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
									break;
							case BATTERY_STATE_COMMAND:
									ServiceHelper.linkState = 1;
									ServiceHelper.batteryCode = (byte) msg.arg1;
									switch (ServiceHelper.batteryCode) {
									case EXTERNAL_POWER:	
											if (R.drawable.bat_charging1 == (Integer) csSpecDimsActTmp.batteryView.getTag()) {
												csSpecDimsActTmp.batteryView.setImageResource(R.drawable.bat_charging2);
												csSpecDimsActTmp.batteryView.setTag(R.drawable.bat_charging2);
											} else {
												csSpecDimsActTmp.batteryView.setImageResource(R.drawable.bat_charging1);
												csSpecDimsActTmp.batteryView.setTag(R.drawable.bat_charging1);
											}
											break;
										default:
											csSpecDimsActTmp.batteryView.setImageResource(CustomWindow.toImageId(ServiceHelper.batteryCode));
											break;
									}
									csSpecDimsActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecDimsActTmp.antennaView.setTag(R.drawable.antenna);
									break;
							case SIGNAL_STATE_COMMAND:
									if ((byte) msg.arg1 == 1) {
										ServiceHelper.linkState = 0;
										if (R.drawable.antenna_warn1 == (Integer) csSpecDimsActTmp.antennaView.getTag()) {
											csSpecDimsActTmp.antennaView.setImageResource(R.drawable.antenna_warn2);
											csSpecDimsActTmp.antennaView.setTag(R.drawable.antenna_warn2);
										} else {
											csSpecDimsActTmp.antennaView.setImageResource(R.drawable.antenna_warn1);
											csSpecDimsActTmp.antennaView.setTag(R.drawable.antenna_warn1);
										}
									}
									break;
							}
						}
						break;
			// The completed page (kind 1) handles only the three common messages, exactly as the
			// default branch does.
			case COMPLETED_KIND: CsSpecCompletedActivity csSpecCompletedActTmp = (CsSpecCompletedActivity) activityRef.get();
						if (csSpecCompletedActTmp != null) {
							switch (msg.what) {	
							case DISCONNECTED_COMMAND:
									if (msg.arg1 == CONNECTION_LOST) {
										ServiceHelper.service.reset();
										ServiceHelper.showDisconnectedNotification(csSpecCompletedActTmp);
										csSpecCompletedActTmp.finish();
										ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
										tg.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
									break;
							case BATTERY_STATE_COMMAND:
									ServiceHelper.linkState = 1;
									ServiceHelper.batteryCode = (byte) msg.arg1;
									switch (ServiceHelper.batteryCode) {
									case EXTERNAL_POWER:	
											if (R.drawable.bat_charging1 == (Integer) csSpecCompletedActTmp.batteryView.getTag()) {
												csSpecCompletedActTmp.batteryView.setImageResource(R.drawable.bat_charging2);
												csSpecCompletedActTmp.batteryView.setTag(R.drawable.bat_charging2);
											} else {
												csSpecCompletedActTmp.batteryView.setImageResource(R.drawable.bat_charging1);
												csSpecCompletedActTmp.batteryView.setTag(R.drawable.bat_charging1);
											}
											break;
										default:
											csSpecCompletedActTmp.batteryView.setImageResource(CustomWindow.toImageId(ServiceHelper.batteryCode));
											break;
									}
									csSpecCompletedActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecCompletedActTmp.antennaView.setTag(R.drawable.antenna);
									break;
							case SIGNAL_STATE_COMMAND:
									if ((byte) msg.arg1 == 1) {
										ServiceHelper.linkState = 0;
										if (R.drawable.antenna_warn1 == (Integer) csSpecCompletedActTmp.antennaView.getTag()) {
											csSpecCompletedActTmp.antennaView.setImageResource(R.drawable.antenna_warn2);
											csSpecCompletedActTmp.antennaView.setTag(R.drawable.antenna_warn2);
										} else {
											csSpecCompletedActTmp.antennaView.setImageResource(R.drawable.antenna_warn1);
											csSpecCompletedActTmp.antennaView.setTag(R.drawable.antenna_warn1);
										}
									}
									break;
							}
						}
						break;
			// The expert page (kind 3) follows a running measurement. Besides the common messages
			// it handles progress, data updates, measurement stop and analysis completion, and
			// several of these read the calibrator.
			case EXPERT_KIND: CsSpecExpertActivity csSpecExpertActTmp = (CsSpecExpertActivity) activityRef.get();
						if (csSpecExpertActTmp != null) {
							switch (msg.what) {	
							case PROGRESS_RECALC_COMMAND:	
									// arg2 is passed first and arg1 second, each truncated to a
									// byte.
									csSpecExpertActTmp.updateRecalcProgress((byte) msg.arg2, (byte) msg.arg1);
									break;
							case ANALYSIS_DONE_COMMAND:	
									// An arg1 of 0 shows a long overflow toast, and the page still
									// closes below. The toast uses the application context so that
									// it outlives this activity.
									if (0 == msg.arg1) {
										Toast.makeText(csSpecExpertActTmp.getApplicationContext(),
												csSpecExpertActTmp.getString(R.string.overflow), Toast.LENGTH_LONG).show();
									}
									// Beeps, releases the calibrator's worker, then hands the
									// outcome back to whoever started this activity and closes it.
									ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
									tg.startTone(ToneGenerator.TONE_PROP_BEEP);	
									((SpectrumCalibrator) ServiceHelper.calcGroupB.state).clearWorker();
									// Outcomes 1 and 3 allow continuing, while 0, 2 and any other
									// value do not. For example, arg1 = 3 gives canContinue true,
									// and arg1 = 0 gives false along with the overflow toast.
									boolean canContinue = msg.arg1 == 1 || msg.arg1 == 3;
									// The result intent always carries stop set to true alongside
									// canContinue, for the launching activity to read from its
									// RESULT_OK result.
									Intent intent = new Intent();
									intent.putExtra("stop", true);
									intent.putExtra("canContinue", canContinue);
									// setResult has to come before finish() for the result to
									// reach the caller.
									csSpecExpertActTmp.setResult(Activity.RESULT_OK, intent);
									csSpecExpertActTmp.finish();
									break;
							case SIGNAL_STATE_COMMAND:
									// State 0 replaces the intensity readout with a dash and
									// leaves linkState unchanged; state 1 marks the link lost and
									// flashes the warning antenna.
									byte signalState = (byte) msg.arg1;
									if (signalState == 0) {
										csSpecExpertActTmp.intensityText.setText(csSpecExpertActTmp.getString(R.string.dash));
									} else if (signalState == 1) {
										ServiceHelper.linkState = 0;
										if (R.drawable.antenna_warn1 == (Integer) csSpecExpertActTmp.antennaView.getTag()) {
											csSpecExpertActTmp.antennaView.setImageResource(R.drawable.antenna_warn2);
											csSpecExpertActTmp.antennaView.setTag(R.drawable.antenna_warn2);
										} else {
											csSpecExpertActTmp.antennaView.setImageResource(R.drawable.antenna_warn1);
											csSpecExpertActTmp.antennaView.setTag(R.drawable.antenna_warn1);
										}
									}
									break;
							case DATA_UPDATED_COMMAND:	
									// This branch reads the calibrator without a null check,
									// unlike the collect page. ServiceHelper.calcGroupB.state
									// must be a non-null SpectrumCalibrator here.
									csSpecExpertActTmp.intensityText.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + csSpecExpertActTmp.getString(R.string.cps));
									// Intensity comes from the service model, while elapsed
									// seconds, scan quality and completion come from the
									// calibrator. formatPercent combines completed and scanQuality
									// into the percent text, and scanQuality also drives the
									// progress bar.
									csSpecExpertActTmp.timeText.setText(Integer.toString(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).elapsedSeconds) + " " + csSpecExpertActTmp.getString(R.string.sec));
									csSpecExpertActTmp.progressBar.setProgress(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanQuality);
									csSpecExpertActTmp.percentText.setText(ServiceHelper.formatPercent(csSpecExpertActTmp, 
											((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed, ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanQuality));
									// A data update restores linkState 1 and the normal antenna,
									// which ends any warning flash started by signal state 1.
									ServiceHelper.linkState = 1;
									csSpecExpertActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecExpertActTmp.antennaView.setTag(R.drawable.antenna);
									// chart mode 2 refreshes the alternate graph, any other the main one
									if (ServiceHelper.scanState.mode == 2) {
										csSpecExpertActTmp.trendGraph.refresh();
										csSpecExpertActTmp.trendGraph.updateButtons();
									} else {
										csSpecExpertActTmp.spectrumGraph.refresh();
										csSpecExpertActTmp.spectrumGraph.updateZoomUpButton();
									}
									break;
							case STOP_MEASUREMENT_COMMAND:
									// arg1 narrowed to a byte is later handed to the calibrator's
									// worker as the stop reason.
									byte stopReason = (byte) msg.arg1;
									// The demo source is stopped only in demo mode.
									if (ServiceHelper.demoMode) {
										ServiceHelper.doseMonitor.stop();
									}
									// The status, phase and polling calls run in this order
									// and before the calibrator is told the stop reason.
									ServiceHelper.service.setStatus((byte) 9);
									ServiceHelper.service.setPhase((byte) 1);
									ServiceHelper.service.startPolling();
									((SpectrumCalibrator) ServiceHelper.calcGroupB.state).startWorker(stopReason);
									break;
							// Disconnect handling here matches the other pages: reset, notify,
							// finish, beep.
							case DISCONNECTED_COMMAND:
									if (msg.arg1 == CONNECTION_LOST) {
										ServiceHelper.service.reset();
										ServiceHelper.showDisconnectedNotification(csSpecExpertActTmp);
										csSpecExpertActTmp.finish();
										ToneGenerator disconnectTone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
										disconnectTone.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
									break;
							// Battery handling is identical to the other pages, including the
							// charging-icon toggle and the antenna reset.
							case BATTERY_STATE_COMMAND:
									ServiceHelper.linkState = 1;
									ServiceHelper.batteryCode = (byte) msg.arg1;
									switch (ServiceHelper.batteryCode) {
									case EXTERNAL_POWER:	
											if (R.drawable.bat_charging1 == (Integer) csSpecExpertActTmp.batteryView.getTag()) {
												csSpecExpertActTmp.batteryView.setImageResource(R.drawable.bat_charging2);
												csSpecExpertActTmp.batteryView.setTag(R.drawable.bat_charging2);
											} else {
												csSpecExpertActTmp.batteryView.setImageResource(R.drawable.bat_charging1);
												csSpecExpertActTmp.batteryView.setTag(R.drawable.bat_charging1);
											}
											break;
										default:
											csSpecExpertActTmp.batteryView.setImageResource(CustomWindow.toImageId(ServiceHelper.batteryCode));
											break;
									}
									csSpecExpertActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecExpertActTmp.antennaView.setTag(R.drawable.antenna);
									break;
							}
						}
						break;
			// The expert-completed page (kind 4) handles only the three common messages, exactly
			// as the default branch does.
			case EXPERT_COMPLETED_KIND: CsSpecExpertCompletedActivity csSpecExpertComplActTmp = (CsSpecExpertCompletedActivity) activityRef.get();
						if (csSpecExpertComplActTmp != null) {
							switch (msg.what) {	
							case DISCONNECTED_COMMAND:
									if (msg.arg1 == CONNECTION_LOST) {
										ServiceHelper.service.reset();
										ServiceHelper.showDisconnectedNotification(csSpecExpertComplActTmp);
										csSpecExpertComplActTmp.finish();
										ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
										tg.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
									break;
							case BATTERY_STATE_COMMAND:
									ServiceHelper.linkState = 1;
									ServiceHelper.batteryCode = (byte) msg.arg1;
									switch (ServiceHelper.batteryCode) {
									case EXTERNAL_POWER:	
											if (R.drawable.bat_charging1 == (Integer) csSpecExpertComplActTmp.batteryView.getTag()) {
												csSpecExpertComplActTmp.batteryView.setImageResource(R.drawable.bat_charging2);
												csSpecExpertComplActTmp.batteryView.setTag(R.drawable.bat_charging2);
											} else {
												csSpecExpertComplActTmp.batteryView.setImageResource(R.drawable.bat_charging1);
												csSpecExpertComplActTmp.batteryView.setTag(R.drawable.bat_charging1);
											}
											break;
										default:
											csSpecExpertComplActTmp.batteryView.setImageResource(CustomWindow.toImageId(ServiceHelper.batteryCode));
											break;
									}
									csSpecExpertComplActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecExpertComplActTmp.antennaView.setTag(R.drawable.antenna);
									break;
							case SIGNAL_STATE_COMMAND:
									if ((byte) msg.arg1 == 1) {
										ServiceHelper.linkState = 0;
										if (R.drawable.antenna_warn1 == (Integer) csSpecExpertComplActTmp.antennaView.getTag()) {
											csSpecExpertComplActTmp.antennaView.setImageResource(R.drawable.antenna_warn2);
											csSpecExpertComplActTmp.antennaView.setTag(R.drawable.antenna_warn2);
										} else {
											csSpecExpertComplActTmp.antennaView.setImageResource(R.drawable.antenna_warn1);
											csSpecExpertComplActTmp.antennaView.setTag(R.drawable.antenna_warn1);
										}
									}
									break;
							}
						}
						break;
			// The collect page (kind 0) mirrors the expert page. However, it hands stop and
			// completion to its own activity methods instead of setting a result itself.
			case COLLECT_KIND: CsSpecCollectActivity csSpecCollectActTmp = (CsSpecCollectActivity) activityRef.get();
						if (csSpecCollectActTmp != null) {
							switch (msg.what) {							
							case PROGRESS_RECALC_COMMAND:	
									// The argument order is the same as on the expert page: arg2
									// first, then arg1, each truncated to a byte.
									csSpecCollectActTmp.showRecalcProgress((byte) msg.arg2, (byte) msg.arg1);
									break;								
							case DATA_UPDATED_COMMAND:	
									// While no calibrator is set, the whole update is skipped,
									// including the linkState and antenna reset. The cast of a
									// null reference stays null, so the check works.
									if ((SpectrumCalibrator) ServiceHelper.calcGroupB.state != null) {
										csSpecCollectActTmp.intensityLabel.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + csSpecCollectActTmp.getString(R.string.cps));
										csSpecCollectActTmp.timeLabel.setText(Integer.toString(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).elapsedSeconds) + " " + csSpecCollectActTmp.getString(R.string.sec));
										csSpecCollectActTmp.progressBar.setProgress(((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanQuality);
										csSpecCollectActTmp.percentLabel.setText(ServiceHelper.formatPercent(csSpecCollectActTmp, 
												((SpectrumCalibrator) ServiceHelper.calcGroupB.state).completed, ((SpectrumCalibrator) ServiceHelper.calcGroupB.state).scanQuality));
										// This page has a single graph, so no chart-mode check is
										// made before refreshing.
										csSpecCollectActTmp.graph.refresh();	
										ServiceHelper.linkState = 1;
										csSpecCollectActTmp.antennaView.setImageResource(R.drawable.antenna);
										csSpecCollectActTmp.antennaView.setTag(R.drawable.antenna);	
									}
									break;
							case STOP_MEASUREMENT_COMMAND:
									// Unlike the expert page, the service status, phase, polling
									// and worker start are not performed here; only stopMeasure
									// receives the byte reason.
									csSpecCollectActTmp.stopMeasure((byte) msg.arg1);
									break;								
							// As on the expert page, an arg1 of 0 signals overflow and shows a
							// long toast before the completed page is opened.
							case ANALYSIS_DONE_COMMAND:	
									if (0 == msg.arg1) {
										Toast.makeText(csSpecCollectActTmp.getApplicationContext(),
												csSpecCollectActTmp.getString(R.string.overflow), Toast.LENGTH_LONG).show();
									}
									ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
									tg.startTone(ToneGenerator.TONE_PROP_BEEP);	
									((SpectrumCalibrator) ServiceHelper.calcGroupB.state).clearWorker();
									// positive is true for outcomes 1 and 3, the same rule as
									// canContinue on the expert page. For example, arg1 = 2 gives
									// false.
									boolean positive = (msg.arg1 == 1 || msg.arg1 == 3) ? true : false;
									// The completed page is opened through the activity's static
									// helper, which receives this page and the outcome.
									CsSpecCollectActivity.startCompletedActivity(csSpecCollectActTmp, positive);
									break;								
							case SIGNAL_STATE_COMMAND:
									// As on the expert page, state 0 shows a dash for intensity
									// and state 1 flashes the warning antenna with linkState 0.
									byte signalState = (byte) msg.arg1;
									if (signalState == 0) {
										csSpecCollectActTmp.intensityLabel.setText(csSpecCollectActTmp.getString(R.string.dash));
									} else if (signalState == 1) {
										ServiceHelper.linkState = 0;
										if (R.drawable.antenna_warn1 == (Integer) csSpecCollectActTmp.antennaView.getTag()) {
											csSpecCollectActTmp.antennaView.setImageResource(R.drawable.antenna_warn2);
											csSpecCollectActTmp.antennaView.setTag(R.drawable.antenna_warn2);
										} else {
											csSpecCollectActTmp.antennaView.setImageResource(R.drawable.antenna_warn1);
											csSpecCollectActTmp.antennaView.setTag(R.drawable.antenna_warn1);
										}
									}
									break;
							// Disconnect handling matches the other pages. Any stop or completion
							// still queued behind this message finds the activity finishing but
							// not yet collected.
							case DISCONNECTED_COMMAND:
									if (msg.arg1 == CONNECTION_LOST) {
										ServiceHelper.service.reset();
										ServiceHelper.showDisconnectedNotification(csSpecCollectActTmp);
										csSpecCollectActTmp.finish();
										ToneGenerator disconnectTone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
										disconnectTone.startTone(ToneGenerator.TONE_PROP_BEEP);
									}
									break;
							case BATTERY_STATE_COMMAND:
									ServiceHelper.linkState = 1;
									ServiceHelper.batteryCode = (byte) msg.arg1;
									// The battery icon logic is the same as on every other page:
									// code 5 toggles the charging images through the tag, and
									// other codes go through CustomWindow.toImageId.
									switch (ServiceHelper.batteryCode) {
										case EXTERNAL_POWER:	
											if (R.drawable.bat_charging1 == (Integer) csSpecCollectActTmp.batteryView.getTag()) {
												csSpecCollectActTmp.batteryView.setImageResource(R.drawable.bat_charging2);
												csSpecCollectActTmp.batteryView.setTag(R.drawable.bat_charging2);
											} else {
												csSpecCollectActTmp.batteryView.setImageResource(R.drawable.bat_charging1);
												csSpecCollectActTmp.batteryView.setTag(R.drawable.bat_charging1);
											}
											break;
										default:
											csSpecCollectActTmp.batteryView.setImageResource(CustomWindow.toImageId(ServiceHelper.batteryCode));
											break;
									}
									csSpecCollectActTmp.antennaView.setImageResource(R.drawable.antenna);
									csSpecCollectActTmp.antennaView.setTag(R.drawable.antenna);
									break;
							}
						}
						break;
		}
	}	
}
