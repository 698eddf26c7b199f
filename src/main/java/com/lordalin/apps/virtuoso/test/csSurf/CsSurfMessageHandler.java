/*
 * Routes device messages to whichever CsSurf screen created the handler, keeping the shared
 * battery and antenna indicators in step with the device and closing the screen when the
 * connection is lost. Each constructor pairs one screen class with a fixed activityKind.
 * handleMessage switches on that kind first, casts the weakly held screen back to its own type,
 * and then switches on msg.what. All eight screens share the same disconnect, battery and antenna
 * handling, which reads and writes static state in ServiceHelper such as linkState, batteryCode
 * and service. Only the collect and expert screens also act on data, progress, restart and stop
 * messages, and they drive the SpectrumCalibrator kept in ServiceHelper.calcGroupC.state.
 */
package com.lordalin.apps.virtuoso.test.csSurf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import java.lang.ref.WeakReference;

import app.comm.ServiceHelper;
import app.comm.SpectrumCalibrator;

/**
 * Handles device messages for all CsSurf screens; {@link #activityKind} tells which screen it serves.
 */
final class CsSurfMessageHandler extends Handler {
    /**
     * Held weakly so that a queued message does not keep a closed screen alive. Once the screen
     * has been collected, get() returns null and handleMessage drops the message without doing
     * anything.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * Set once by the constructor: 0 collect, 1 completed, 2 expert, 3 expert completed, 4 group,
     * 5 height, 6 start measure, 7 test completed. handleMessage relies on this pairing when it
     * casts activityRef back to a concrete screen type.
     */
    public final int activityKind;

    /**
     * Kind 7 has no case of its own in handleMessage, so the default branch serves it.
     */
    public CsSurfMessageHandler(CsSurfTestCompletedActivity activity) {
        this.activityKind = 7;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Kind 1 gets only the shared disconnect, battery and antenna handling.
     */
    public CsSurfMessageHandler(CsSurfCompletedActivity activity) {
        this.activityKind = 1;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Kind 6 also gets only the shared handling; starting a measurement is not driven from this
     * handler.
     */
    public CsSurfMessageHandler(CsSurfStartMeasureActivity activity) {
        this.activityKind = 6;
        this.activityRef = new WeakReference<>(activity);
    }

    public CsSurfMessageHandler(CsSurfGroupActivity activity) {
        this.activityKind = 4;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Kind 0 gets the widest handling. Besides the shared cases, it reacts to status, stop, data
     * and restart messages.
     */
    public CsSurfMessageHandler(CsSurfCollectActivity activity) {
        this.activityKind = 0;
        this.activityRef = new WeakReference<>(activity);
    }

    public CsSurfMessageHandler(CsSurfExpertCompletedActivity activity) {
        this.activityKind = 3;
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Kind 2 handles the same extra messages as kind 0. On a stop it returns a result instead of
     * opening another screen, and it restarts measuring in this handler rather than in the screen.
     */
    public CsSurfMessageHandler(CsSurfExpertActivity activity) {
        this.activityKind = 2;
        this.activityRef = new WeakReference<>(activity);
    }

    public CsSurfMessageHandler(CsSurfHeightActivity activity) {
        this.activityKind = 5;
        this.activityRef = new WeakReference<>(activity);
    }

    // Message codes: 2 connection state (arg1 == 3 means lost), 3 battery level (5 means charging),
    // 6 antenna state, 8 new data, 9 restart measurement, 15 status update, 16 measurement stopped.
    @Override
    public final void handleMessage(Message msg) {
        // Scratch value for a drawable id read from or written to a view tag. The tag records
        // which drawable was set last, so the next message can switch to the other frame of a
        // two-frame blink.
        Integer resId;

        // The outer switch picks the screen kind and the inner switch picks the message code.
        // Every branch returns once the screen is present, and it falls through to break only when
        // the weak reference has been cleared.
        switch (this.activityKind) {
            case 1:
                // This cast matches the constructor that set kind 1, so it holds for any handler
                // built through these constructors.
                CsSurfCompletedActivity csSurfCompletedActivity = ((CsSurfCompletedActivity) this.activityRef.get());
                if (csSurfCompletedActivity != null) {
                    switch (msg.what) {
                        case 2:
                            // The full arg1 is compared here, not its low byte. For example, 259
                            // (0x103) does not count as a lost connection, although codes 3 and 6
                            // would narrow that value to 3.
                            if (msg.arg1 == 3) {
                                // The sequence is the same on every screen: reset the shared
                                // service, show the disconnected notification, finish the screen,
                                // then beep.
                                ServiceHelper.service.reset();
                                ServiceHelper.showDisconnectedNotification(csSurfCompletedActivity);
                                csSurfCompletedActivity.finish();
                                // A new ToneGenerator is built for each disconnect, on the system
                                // stream at full volume.
                                new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                            return;

                        case 3:
                            // A battery report shows that the device is reachable, so the link is
                            // marked up before any icon changes.
                            ServiceHelper.linkState = 1;
                            // Only the low byte of arg1 is kept in the shared batteryCode. For
                            // example, 517 (0x205) becomes 5 and is treated as charging.
                            ServiceHelper.batteryCode = (byte) msg.arg1;
                            if (ServiceHelper.batteryCode == 5) {
                                resId = (Integer) csSurfCompletedActivity.batteryView.getTag();
                                // Charging switches between two frames, one per message. A tag of
                                // bat_charging1 shows bat_charging2, and any other tag shows
                                // bat_charging1, so successive charging reports blink the icon.
                                if (resId == R.drawable.bat_charging1) {
                                    csSurfCompletedActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                    csSurfCompletedActivity.batteryView.setTag(R.drawable.bat_charging2);
                                } else {
                                    csSurfCompletedActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                    csSurfCompletedActivity.batteryView.setTag(R.drawable.bat_charging1);
                                }
                            } else {
                                // Levels other than charging are mapped through
                                // CustomWindow.getBatteryIcon, and the tag is left unchanged.
                                // After a leftover bat_charging2 tag, the next charging report
                                // therefore starts at bat_charging1.
                                csSurfCompletedActivity.batteryView.setImageResource(CustomWindow.getBatteryIcon(ServiceHelper.batteryCode));
                            }

                            // Every battery report also clears an antenna warning. It restores the
                            // normal icon and the tag that the code 6 toggle compares against
                            // later.
                            csSurfCompletedActivity.antennaView.setImageResource(R.drawable.antenna);
                            resId = R.drawable.antenna;
                            csSurfCompletedActivity.antennaView.setTag(resId);
                            return;

                        case 6:
                            // Only a low byte of 1 counts as an antenna warning. It marks the link
                            // down and switches between antenna_warn1 and antenna_warn2 on each
                            // message, so repeated warnings blink; any other value changes nothing
                            // on this screen.
                            if ((byte) msg.arg1 == 1) {
                                ServiceHelper.linkState = 0;
                                resId = (Integer) csSurfCompletedActivity.antennaView.getTag();
                                if (resId == R.drawable.antenna_warn1) {
                                    csSurfCompletedActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                    csSurfCompletedActivity.antennaView.setTag(R.drawable.antenna_warn2);
                                } else {
                                    csSurfCompletedActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                    csSurfCompletedActivity.antennaView.setTag(R.drawable.antenna_warn1);
                                }
                            }
                            return;

                        // Codes this screen does not use, such as 8, 9, 15 and 16, are ignored.
                        default:
                            return;
                    }
                }
                // Reached only when the screen has been collected, in which case the message is
                // dropped.
                break;

            // Start-measure screen: the same three shared cases as the completed screen, and
            // nothing else.
            case 6:
                CsSurfStartMeasureActivity csSurfStartMeasureActivity = ((CsSurfStartMeasureActivity) this.activityRef.get());
                if (csSurfStartMeasureActivity != null) {
                    switch (msg.what) {
                        case 2:
                            // Only a full arg1 of 3 closes this screen, after the service reset
                            // and the notification.
                            if (msg.arg1 == 3) {
                                ServiceHelper.service.reset();
                                ServiceHelper.showDisconnectedNotification(csSurfStartMeasureActivity);
                                csSurfStartMeasureActivity.finish();
                                new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                            return;

                        case 3:
                            ServiceHelper.linkState = 1;
                            ServiceHelper.batteryCode = (byte) msg.arg1;
                            // Low byte 5 means charging and blinks the two charging frames; any
                            // other level uses the mapped icon.
                            if (ServiceHelper.batteryCode == 5) {
                                resId = (Integer) csSurfStartMeasureActivity.batteryView.getTag();
                                if (resId == R.drawable.bat_charging1) {
                                    csSurfStartMeasureActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                    csSurfStartMeasureActivity.batteryView.setTag(R.drawable.bat_charging2);
                                } else {
                                    csSurfStartMeasureActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                    csSurfStartMeasureActivity.batteryView.setTag(R.drawable.bat_charging1);
                                }
                            } else {
                                csSurfStartMeasureActivity.batteryView.setImageResource(CustomWindow.getBatteryIcon(ServiceHelper.batteryCode));
                            }

                            // Restoring the normal antenna here lets a later warning start its
                            // blink from antenna_warn1.
                            csSurfStartMeasureActivity.antennaView.setImageResource(R.drawable.antenna);
                            resId = R.drawable.antenna;
                            csSurfStartMeasureActivity.antennaView.setTag(resId);
                            return;

                        case 6:
                            // A warning marks the shared link down, and the tag comparison picks
                            // the other warning frame.
                            if ((byte) msg.arg1 == 1) {
                                ServiceHelper.linkState = 0;
                                resId = (Integer) csSurfStartMeasureActivity.antennaView.getTag();
                                if (resId == R.drawable.antenna_warn1) {
                                    csSurfStartMeasureActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                    csSurfStartMeasureActivity.antennaView.setTag(R.drawable.antenna_warn2);
                                } else {
                                    csSurfStartMeasureActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                    csSurfStartMeasureActivity.antennaView.setTag(R.drawable.antenna_warn1);
                                }
                            }
                            return;

                        default:
                            return;
                    }
                }
                break;

            // Group screen: the same shared disconnect, battery and antenna cases as the other
            // plain screens.
            case 4:
                CsSurfGroupActivity csSurfGroupActivity = ((CsSurfGroupActivity) this.activityRef.get());
                if (csSurfGroupActivity != null) {
                    switch (msg.what) {
                        case 2:
                            // A lost connection resets the shared service for every screen, not
                            // only this one, because ServiceHelper.service is static.
                            if (msg.arg1 == 3) {
                                ServiceHelper.service.reset();
                                ServiceHelper.showDisconnectedNotification(csSurfGroupActivity);
                                csSurfGroupActivity.finish();
                                new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                            return;

                        case 3:
                            ServiceHelper.linkState = 1;
                            ServiceHelper.batteryCode = (byte) msg.arg1;
                            // The charging check reads the shared batteryCode that was just
                            // stored, not msg.arg1 directly.
                            if (ServiceHelper.batteryCode == 5) {
                                resId = (Integer) csSurfGroupActivity.batteryView.getTag();
                                if (resId == R.drawable.bat_charging1) {
                                    csSurfGroupActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                    csSurfGroupActivity.batteryView.setTag(R.drawable.bat_charging2);
                                } else {
                                    csSurfGroupActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                    csSurfGroupActivity.batteryView.setTag(R.drawable.bat_charging1);
                                }
                            } else {
                                csSurfGroupActivity.batteryView.setImageResource(CustomWindow.getBatteryIcon(ServiceHelper.batteryCode));
                            }

                            csSurfGroupActivity.antennaView.setImageResource(R.drawable.antenna);
                            resId = R.drawable.antenna;
                            csSurfGroupActivity.antennaView.setTag(resId);
                            return;

                        case 6:
                            // With a low byte of 1 the warning frames alternate. For example, a
                            // tag of antenna_warn1 leads to antenna_warn2, and the normal antenna
                            // tag leads to antenna_warn1.
                            if ((byte) msg.arg1 == 1) {
                                ServiceHelper.linkState = 0;
                                resId = (Integer) csSurfGroupActivity.antennaView.getTag();
                                if (resId == R.drawable.antenna_warn1) {
                                    csSurfGroupActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                    csSurfGroupActivity.antennaView.setTag(R.drawable.antenna_warn2);
                                } else {
                                    csSurfGroupActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                    csSurfGroupActivity.antennaView.setTag(R.drawable.antenna_warn1);
                                }
                            }
                            return;

                        default:
                            return;
                    }
                }
                break;

            // Collect screen: the shared cases plus progress, stop, data and restart messages.
            case 0:
                CsSurfCollectActivity csSurfCollectActivity = ((CsSurfCollectActivity) this.activityRef.get());
                if (csSurfCollectActivity != null) {
                    switch (msg.what) {
                        case 2:
                            if (msg.arg1 == 3) {
                                ServiceHelper.service.reset();
                                ServiceHelper.showDisconnectedNotification(csSurfCollectActivity);
                                csSurfCollectActivity.finish();
                                new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                            return;

                        case 15:
                            // updateRecalcProgress takes arg2 first and arg1 second. Both are narrowed to
                            // byte, so only the low 8 bits reach it; for example, 0x105 arrives as
                            // 5.
                            csSurfCollectActivity.updateRecalcProgress((byte) msg.arg2, (byte) msg.arg1);
                            return;

                        case 16:
                            // Stop code 0 alone shows the overflow toast, while the beep and the
                            // worker stop follow for every code. For example, arg1 0 gives the
                            // toast and no continuing, 1 or 3 skip the toast and allow continuing,
                            // and 2 gives neither.
                            if (msg.arg1 == 0) {
                                Toast.makeText(csSurfCollectActivity.getApplicationContext(), csSurfCollectActivity.getString(R.string.overflow), Toast.LENGTH_LONG).show();
                            }
                            // The beep marks the end of collecting, whatever the stop reason.
                            final ToneGenerator channel2 = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                            channel2.startTone(ToneGenerator.TONE_PROP_BEEP);

                            ((SpectrumCalibrator) ServiceHelper.calcGroupC.state).clearWorker();
                            // This uses the same continue rule as the expert screen: only stop
                            // codes 1 and 3 allow continuing. The calibrator is stopped before
                            // startCompletedActivity runs, so collecting has already ended when it
                            // is called.
                            CsSurfCollectActivity.startCompletedActivity(csSurfCollectActivity, (msg.arg1 == 1 || msg.arg1 == 3) ? true : false);
                            return;

                        case 3:
                            // The battery handling is the same as on the plain screens, and it
                            // also resets the antenna to normal.
                            ServiceHelper.linkState = 1;
                            ServiceHelper.batteryCode = (byte) msg.arg1;
                            if (ServiceHelper.batteryCode == 5) {
                                resId = (Integer) csSurfCollectActivity.batteryView.getTag();
                                if (resId == R.drawable.bat_charging1) {
                                    csSurfCollectActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                    csSurfCollectActivity.batteryView.setTag(R.drawable.bat_charging2);
                                } else {
                                    csSurfCollectActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                    csSurfCollectActivity.batteryView.setTag(R.drawable.bat_charging1);
                                }
                            } else {
                                csSurfCollectActivity.batteryView.setImageResource(CustomWindow.getBatteryIcon(ServiceHelper.batteryCode));
                            }

                            csSurfCollectActivity.antennaView.setImageResource(R.drawable.antenna);
                            resId = R.drawable.antenna;
                            // The tag must match the image so that the next antenna warning
                            // toggles from a known frame.
                            csSurfCollectActivity.antennaView.setTag(resId);
                            return;

                        case 6:
                            // Unlike the plain screens, a low byte of 0 here blanks the intensity
                            // readout with a dash and leaves the link state alone. A low byte of 1
                            // raises the blinking antenna warning as elsewhere.
                            if ((byte) msg.arg1 == 0) {
                                csSurfCollectActivity.intensityText.setText(csSurfCollectActivity.getString(R.string.dash));
                            } else if ((byte) msg.arg1 == 1) {
                                ServiceHelper.linkState = 0;
                                resId = (Integer) csSurfCollectActivity.antennaView.getTag();
                                if (resId == R.drawable.antenna_warn1) {
                                    csSurfCollectActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                    csSurfCollectActivity.antennaView.setTag(R.drawable.antenna_warn2);
                                } else {
                                    csSurfCollectActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                    csSurfCollectActivity.antennaView.setTag(R.drawable.antenna_warn1);
                                }
                            }
                            return;

                        case 8:
                            // The calibrator is read from shared state on each data message. When
                            // it is null, nothing on screen changes and linkState is not updated.
                            final SpectrumCalibrator calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupC.state;
                            if (calibrator != null) {
                                // Intensity comes from the service model, not from the calibrator,
                                // and each readout has its unit string appended after a space.
                                csSurfCollectActivity.intensityText.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + csSurfCollectActivity.getString(R.string.cps));
                                csSurfCollectActivity.timeText.setText(Integer.toString(calibrator.elapsedSeconds) + " " + csSurfCollectActivity.getString(R.string.sec));
                                // scanQuality drives the progress bar and, together with
                                // completed, the percent text built by
                                // ServiceHelper.formatPercent.
                                csSurfCollectActivity.progressBar.setProgress(calibrator.scanQuality);
                                csSurfCollectActivity.percentText.setText(ServiceHelper.formatPercent(csSurfCollectActivity, calibrator.completed, calibrator.scanQuality));
                                // The collect screen has a single graph, so it is redrawn on every
                                // data message.
                                csSurfCollectActivity.graph.refresh();
                                // Fresh data shows that the link is up, so the antenna warning is
                                // cleared after the readouts are drawn.
                                ServiceHelper.linkState = 1;
                                csSurfCollectActivity.antennaView.setImageResource(R.drawable.antenna);
                                resId = R.drawable.antenna;
                                csSurfCollectActivity.antennaView.setTag(resId);
                            }
                            return;

                        case 9:
                            // The collect screen handles a restart itself through stopMeasure,
                            // which receives only the low byte of arg1.
                            csSurfCollectActivity.stopMeasure((byte) msg.arg1);
                            return;

                        default:
                            return;
                    }
                }
                break;

            // Expert-completed screen: only the shared disconnect, battery and antenna cases.
            case 3:
                CsSurfExpertCompletedActivity csSurfExpertCompletedActivity = ((CsSurfExpertCompletedActivity) this.activityRef.get());
                if (csSurfExpertCompletedActivity != null) {
                    switch (msg.what) {
                        case 2:
                            // The same disconnect sequence applies: service reset, notification,
                            // finish and beep, in that order.
                            if (msg.arg1 == 3) {
                                ServiceHelper.service.reset();
                                ServiceHelper.showDisconnectedNotification(csSurfExpertCompletedActivity);
                                csSurfExpertCompletedActivity.finish();
                                new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                            return;

                        case 3:
                            ServiceHelper.linkState = 1;
                            ServiceHelper.batteryCode = (byte) msg.arg1;
                            // Battery code 5 blinks the charging frames by comparing the current
                            // tag; other codes are mapped to a fixed icon.
                            if (ServiceHelper.batteryCode == 5) {
                                resId = (Integer) csSurfExpertCompletedActivity.batteryView.getTag();
                                if (resId == R.drawable.bat_charging1) {
                                    csSurfExpertCompletedActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                    csSurfExpertCompletedActivity.batteryView.setTag(R.drawable.bat_charging2);
                                } else {
                                    csSurfExpertCompletedActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                    csSurfExpertCompletedActivity.batteryView.setTag(R.drawable.bat_charging1);
                                }
                            } else {
                                csSurfExpertCompletedActivity.batteryView.setImageResource(CustomWindow.getBatteryIcon(ServiceHelper.batteryCode));
                            }

                            csSurfExpertCompletedActivity.antennaView.setImageResource(R.drawable.antenna);
                            resId = R.drawable.antenna;
                            csSurfExpertCompletedActivity.antennaView.setTag(resId);
                            return;

                        case 6:
                            // The antenna warning toggles the same way as on the other screens and
                            // marks the shared link down.
                            if ((byte) msg.arg1 == 1) {
                                ServiceHelper.linkState = 0;
                                resId = (Integer) csSurfExpertCompletedActivity.antennaView.getTag();
                                if (resId == R.drawable.antenna_warn1) {
                                    csSurfExpertCompletedActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                    csSurfExpertCompletedActivity.antennaView.setTag(R.drawable.antenna_warn2);
                                } else {
                                    csSurfExpertCompletedActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                    csSurfExpertCompletedActivity.antennaView.setTag(R.drawable.antenna_warn1);
                                }
                            }
                            return;

                        default:
                            return;
                    }
                }
                break;

            // Expert screen: the shared cases plus progress, stop, restart and data messages with
            // two graphs.
            case 2:
                CsSurfExpertActivity csSurfExpertActivity = ((CsSurfExpertActivity) this.activityRef.get());
                if (csSurfExpertActivity != null) {
                    switch (msg.what) {
                        case 2:
                            if (msg.arg1 == 3) {
                                ServiceHelper.service.reset();
                                ServiceHelper.showDisconnectedNotification(csSurfExpertActivity);
                                csSurfExpertActivity.finish();
                                new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                            return;

                        case 15:
                            // The arguments are in the same order and narrowed to a byte the same
                            // way as on the collect screen.
                            csSurfExpertActivity.updateRecalcProgress((byte) msg.arg2, (byte) msg.arg1);
                            return;

                        case 16:
                            // As on the collect screen, only stop code 0 shows the overflow toast
                            // before the beep and the worker stop.
                            if (msg.arg1 == 0) {
                                Toast.makeText(csSurfExpertActivity.getApplicationContext(), csSurfExpertActivity.getString(R.string.overflow), Toast.LENGTH_LONG).show();
                            }
                            final ToneGenerator channel4 = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                            channel4.startTone(ToneGenerator.TONE_PROP_BEEP);

                            ((SpectrumCalibrator) ServiceHelper.calcGroupC.state).clearWorker();

                            // Stop codes 1 and 3 allow continuing; for example, code 0 or 2 gives
                            // false.
                            final boolean canContinue = (msg.arg1 == 1 || msg.arg1 == 3);
                            // The stop goes back to this screen's caller as the intent extras stop
                            // and canContinue, with RESULT_OK, instead of opening a completed
                            // screen as the collect screen does.
                            final Intent resultIntent = new Intent();
                            resultIntent.putExtra("stop", true);
                            resultIntent.putExtra("canContinue", canContinue);
                            csSurfExpertActivity.setResult(Activity.RESULT_OK, resultIntent);
                            // finish comes after setResult so that the result set just before is
                            // the one delivered when the screen closes.
                            csSurfExpertActivity.finish();

                            return;

                        case 3:
                            ServiceHelper.linkState = 1;
                            ServiceHelper.batteryCode = (byte) msg.arg1;
                            if (ServiceHelper.batteryCode == 5) {
                                resId = (Integer) csSurfExpertActivity.batteryView.getTag();
                                if (resId == R.drawable.bat_charging1) {
                                    csSurfExpertActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                    csSurfExpertActivity.batteryView.setTag(R.drawable.bat_charging2);
                                } else {
                                    csSurfExpertActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                    csSurfExpertActivity.batteryView.setTag(R.drawable.bat_charging1);
                                }
                            } else {
                                csSurfExpertActivity.batteryView.setImageResource(CustomWindow.getBatteryIcon(ServiceHelper.batteryCode));
                            }

                            csSurfExpertActivity.antennaView.setImageResource(R.drawable.antenna);
                            resId = R.drawable.antenna;
                            csSurfExpertActivity.antennaView.setTag(resId);
                            return;

                        case 9:
                            // On the expert screen, restart is handled here rather than by the
                            // activity. The low byte of arg1 is the stop reason handed to the
                            // calibrator. In demo mode the demo source is stopped first. Then status
                            // 9 and phase 1 are applied to the device before the calibrator
                            // starts.
                            final byte stopReason = (byte) msg.arg1;
                            if (ServiceHelper.demoMode) {
                                ServiceHelper.doseMonitor.stop();
                            }
                            ServiceHelper.service.setStatus((byte) 9);
                            ServiceHelper.service.setPhase((byte) 1);
                            // Polling is started before startWorker, so the device is already
                            // being polled when the calibrator begins.
                            ServiceHelper.service.startPolling();
                            ((SpectrumCalibrator) ServiceHelper.calcGroupC.state).startWorker(stopReason);
                            return;

                        case 8:
                            // The readouts are the same as on the collect screen: intensity from
                            // the service model, and time, progress and percent from the
                            // calibrator.
                            final SpectrumCalibrator calibrator = (SpectrumCalibrator) ServiceHelper.calcGroupC.state;
                            csSurfExpertActivity.intensityText.setText(Short.toString(ServiceHelper.service.model.intensity) + " " + csSurfExpertActivity.getString(R.string.cps));
                            csSurfExpertActivity.timeText.setText(Integer.toString(calibrator.elapsedSeconds) + " " + csSurfExpertActivity.getString(R.string.sec));
                            csSurfExpertActivity.progressBar.setProgress(calibrator.scanQuality);
                            csSurfExpertActivity.percentText.setText(ServiceHelper.formatPercent(csSurfExpertActivity, calibrator.completed, calibrator.scanQuality));
                            // Data proves that the link is up, so the normal antenna is restored
                            // before the graph is redrawn.
                            ServiceHelper.linkState = 1;
                            csSurfExpertActivity.antennaView.setImageResource(R.drawable.antenna);
                            resId = R.drawable.antenna;
                            csSurfExpertActivity.antennaView.setTag(resId);

                            // Mode 2 draws the trend graph, and every other mode draws the
                            // spectrum graph. Only the graph selected here is refreshed.
                            if (ServiceHelper.scanState.mode == 2) {
                                // Each graph also updates its own controls: the trend graph its
                                // buttons, and the spectrum graph its zoom-up button.
                                csSurfExpertActivity.trendGraph.refresh();
                                csSurfExpertActivity.trendGraph.updateButtons();
                            } else {
                                csSurfExpertActivity.spectrumGraph.refresh();
                                csSurfExpertActivity.spectrumGraph.updateZoomUpButton();
                            }
                            return;

                        case 6:
                            // As on the collect screen, a low byte of 0 shows a dash for
                            // intensity, and 1 raises the blinking antenna warning.
                            if ((byte) msg.arg1 == 0) {
                                csSurfExpertActivity.intensityText.setText(csSurfExpertActivity.getString(R.string.dash));
                            } else if ((byte) msg.arg1 == 1) {
                                ServiceHelper.linkState = 0;
                                resId = (Integer) csSurfExpertActivity.antennaView.getTag();
                                if (resId == R.drawable.antenna_warn1) {
                                    csSurfExpertActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                    csSurfExpertActivity.antennaView.setTag(R.drawable.antenna_warn2);
                                } else {
                                    csSurfExpertActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                    csSurfExpertActivity.antennaView.setTag(R.drawable.antenna_warn1);
                                }
                            }
                            return;

                        default:
                            return;
                    }
                }
                break;

            // Height screen: only the shared disconnect, battery and antenna cases.
            case 5:
                CsSurfHeightActivity csSurfHeightActivity = ((CsSurfHeightActivity) this.activityRef.get());
                if (csSurfHeightActivity != null) {
                    switch (msg.what) {
                        case 2:
                            // A full arg1 of 3 resets the shared service, notifies the user,
                            // closes this screen and then beeps.
                            if (msg.arg1 == 3) {
                                ServiceHelper.service.reset();
                                ServiceHelper.showDisconnectedNotification(csSurfHeightActivity);
                                csSurfHeightActivity.finish();
                                new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                            return;

                        case 3:
                            ServiceHelper.linkState = 1;
                            ServiceHelper.batteryCode = (byte) msg.arg1;
                            // The stored batteryCode is the low byte of arg1, and 5 selects the
                            // blinking charging frames.
                            if (ServiceHelper.batteryCode == 5) {
                                resId = (Integer) csSurfHeightActivity.batteryView.getTag();
                                if (resId == R.drawable.bat_charging1) {
                                    csSurfHeightActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                    csSurfHeightActivity.batteryView.setTag(R.drawable.bat_charging2);
                                } else {
                                    csSurfHeightActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                    csSurfHeightActivity.batteryView.setTag(R.drawable.bat_charging1);
                                }
                            } else {
                                csSurfHeightActivity.batteryView.setImageResource(CustomWindow.getBatteryIcon(ServiceHelper.batteryCode));
                            }

                            csSurfHeightActivity.antennaView.setImageResource(R.drawable.antenna);
                            resId = R.drawable.antenna;
                            csSurfHeightActivity.antennaView.setTag(resId);
                            return;

                        case 6:
                            // A low byte of 1 marks the link down and alternates the two warning
                            // frames on each message.
                            if ((byte) msg.arg1 == 1) {
                                ServiceHelper.linkState = 0;
                                resId = (Integer) csSurfHeightActivity.antennaView.getTag();
                                if (resId == R.drawable.antenna_warn1) {
                                    csSurfHeightActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                    csSurfHeightActivity.antennaView.setTag(R.drawable.antenna_warn2);
                                } else {
                                    csSurfHeightActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                    csSurfHeightActivity.antennaView.setTag(R.drawable.antenna_warn1);
                                }
                            }
                            return;

                        default:
                            return;
                    }
                }
                break;

            // Only kind 7 reaches this branch: the constructors set kinds 0 to 7, and each of 0 to
            // 6 has its own case above.
            default:
                CsSurfTestCompletedActivity csSurfTestCompletedActivity = ((CsSurfTestCompletedActivity) this.activityRef.get());
                if (csSurfTestCompletedActivity != null) {
                    switch (msg.what) {
                        case 2:
                            // The disconnect is detected only by a full arg1 of 3, as on every
                            // other screen.
                            if (msg.arg1 == 3) {
                                ServiceHelper.service.reset();
                                ServiceHelper.showDisconnectedNotification(csSurfTestCompletedActivity);
                                csSurfTestCompletedActivity.finish();
                                new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                            return;

                        case 3:
                            ServiceHelper.linkState = 1;
                            ServiceHelper.batteryCode = (byte) msg.arg1;
                            // Charging blinks between the two frames, and other levels use the
                            // icon mapped from batteryCode.
                            if (ServiceHelper.batteryCode == 5) {
                                resId = (Integer) csSurfTestCompletedActivity.batteryView.getTag();
                                if (resId == R.drawable.bat_charging1) {
                                    csSurfTestCompletedActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                    csSurfTestCompletedActivity.batteryView.setTag(R.drawable.bat_charging2);
                                } else {
                                    csSurfTestCompletedActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                    csSurfTestCompletedActivity.batteryView.setTag(R.drawable.bat_charging1);
                                }
                            } else {
                                csSurfTestCompletedActivity.batteryView.setImageResource(CustomWindow.getBatteryIcon(ServiceHelper.batteryCode));
                            }

                            csSurfTestCompletedActivity.antennaView.setImageResource(R.drawable.antenna);
                            resId = R.drawable.antenna;
                            csSurfTestCompletedActivity.antennaView.setTag(resId);
                            return;

                        case 6:
                            // The warning toggle marks the link down; any other low byte leaves
                            // this screen unchanged.
                            if ((byte) msg.arg1 == 1) {
                                ServiceHelper.linkState = 0;
                                resId = (Integer) csSurfTestCompletedActivity.antennaView.getTag();
                                if (resId == R.drawable.antenna_warn1) {
                                    csSurfTestCompletedActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                    csSurfTestCompletedActivity.antennaView.setTag(R.drawable.antenna_warn2);
                                } else {
                                    csSurfTestCompletedActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                    csSurfTestCompletedActivity.antennaView.setTag(R.drawable.antenna_warn1);
                                }
                            }
                            return;

                        // Data, restart and stop codes are ignored on the test-completed screen.
                        default:
                            return;
                    }
                }
        }
    }
}
