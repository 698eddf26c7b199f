/*
 * Routes link-status messages to whichever of four screens created the handler, updating its
 * battery and antenna icons or closing it when the link is lost. The constructor overload picks
 * activityType, and handleMessage uses it to cast the weakly held activity; type 3 is served by
 * the default branch. All four branches run the same steps on msg.what: 2 with arg1 equal to 3
 * ends the session, 3 records a battery reading, and 6 reports antenna state. Besides the views,
 * each branch writes the static ServiceHelper.linkState and batteryCode, which every screen
 * shares.
 */
package com.lordalin.apps.virtuoso.test;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import java.lang.ref.WeakReference;

import app.comm.ServiceHelper;

final class TestActivityHandler extends Handler {
    /**
     * Fixed by the constructor: 0 for MetroVolumeActivity, 1 for MetroWeightActivity, 2 for
     * NormativeValsActivity, 3 for TestTypeActivity; only 0, 1 and 2 have their own case, so 3
     * falls to default.
     */
    public final int activityType;
    /**
     * A weak reference, so a queued message does not keep a closed activity alive; once it is
     * collected get() returns null and the message is dropped.
     */
    private final WeakReference activityRef;

    /**
     * The overloads differ only in the type code stored; the activity's class must agree with
     * activityType, because handleMessage casts by that code.
     */
    public TestActivityHandler(TestTypeActivity activity) {
        this.activityType = 3;
        this.activityRef = new WeakReference(activity);
    }

    public TestActivityHandler(MetroVolumeActivity activity) {
        this.activityType = 0;
        this.activityRef = new WeakReference(activity);
    }

    public TestActivityHandler(MetroWeightActivity activity) {
        this.activityType = 1;
        this.activityRef = new WeakReference(activity);
    }

    public TestActivityHandler(NormativeValsActivity activity) {
        this.activityType = 2;
        this.activityRef = new WeakReference(activity);
    }

    /**
     * Runs on the Looper thread the Handler is bound to; with the no-argument Handler constructor
     * that is the thread that created it.
     */
    @Override
    public final void handleMessage(Message msg) {
        int none;
        byte antennaState;
        ToneGenerator tng;
        // Read once per message; a null result makes every branch return before touching views.
        Object obj = this.activityRef.get();
        // The branches are copies of one another apart from the activity class they cast to.
        switch (this.activityType) {
            case 0:
                MetroVolumeActivity metroVActivity = (MetroVolumeActivity) obj;
                if (metroVActivity == null) {
                    return;
                }
                // msg.what selects the event; any other value is ignored.
                int curTestState = msg.what;
                switch (curTestState) {
                    case 2:
                        int disconnectReason = msg.arg1;
                        // arg1 is compared as a full int here, unlike the byte narrowing used for
                        // battery and antenna, so only exactly 3 ends the session and 259 does
                        // nothing. Any other reason leaves the screen open.
                        if (disconnectReason == 3) {
                            none = MetroVolumeActivity.NONE;
                            // Polling stops and the disconnect notification is shown before the
                            // screen closes; the beep plays last, which still works since finish()
                            // only schedules the activity's end. A new ToneGenerator at full
                            // system volume is made for each disconnect.
                            ServiceHelper.service.stopPolling();
                            ServiceHelper.showDisconnectedNotification(metroVActivity);
                            metroVActivity.finish();
                            tng = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                            tng.startTone(ToneGenerator.TONE_PROP_BEEP);
                            return;
                        }
                        return;
                    case 3:
                        none = MetroVolumeActivity.NONE;
                        // Any status message marks power as present. arg1 is narrowed to a byte,
                        // so for example 260 is stored as batteryCode 4.
                        ServiceHelper.linkState = 1;
                        ServiceHelper.batteryCode = (byte) msg.arg1;
                        // Code 5 alternates between two charging frames: the view's tag holds the
                        // current drawable id, so a tag of bat_charging1 switches to bat_charging2
                        // and the next code-5 message switches back. The tag must already be an
                        // Integer before the first such message.
                        if (ServiceHelper.batteryCode == 5) {
                            if (((Integer) metroVActivity.batteryView.getTag()).intValue() == R.drawable.bat_charging1) {
                                metroVActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                metroVActivity.batteryView.setTag(Integer.valueOf(R.drawable.bat_charging2));
                            } else {
                                metroVActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                metroVActivity.batteryView.setTag(Integer.valueOf(R.drawable.bat_charging1));
                            }
                        } else {
                            // Any other code is mapped to a drawable id by
                            // CustomWindow.surfaceIcon.
                            metroVActivity.batteryView.setImageResource(CustomWindow.surfaceIcon(ServiceHelper.batteryCode));
                        }
                        // Every battery message also resets the antenna to its normal icon and
                        // tag, ending any warning animation from case 6.
                        metroVActivity.antennaView.setImageResource(R.drawable.antenna);
                        metroVActivity.antennaView.setTag(Integer.valueOf(R.drawable.antenna));
                        return;
                    case 6:
                        // Only antenna state 1 acts: it clears linkState and flips the warning
                        // icon between two frames per message. Other states change nothing.
                        antennaState = (byte) msg.arg1;
                        none = MetroVolumeActivity.NONE;
                        if (antennaState == 1) {
                            ServiceHelper.linkState = 0;
                            // Same tag rule as the battery: antennaView's tag must hold an
                            // Integer, and any value other than antenna_warn1, including the plain
                            // antenna set in case 3, starts the cycle at antenna_warn1.
                            if (((Integer) metroVActivity.antennaView.getTag()).intValue() == R.drawable.antenna_warn1) {
                                metroVActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                metroVActivity.antennaView.setTag(Integer.valueOf(R.drawable.antenna_warn2));
                            } else {
                                metroVActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                metroVActivity.antennaView.setTag(Integer.valueOf(R.drawable.antenna_warn1));
                            }
                        }
                        return;
                    default:
                        return;
                }
            // Weight branch: same steps as above, applied to MetroWeightActivity.
            case 1:
                MetroWeightActivity metroWActivity = (MetroWeightActivity) obj;
                if (metroWActivity == null) {
                    return;
                }
                // what is read as a full int; values other than 2, 3 and 6 fall to the default
                // return.
                int curTestState2 = msg.what;
                switch (curTestState2) {
                    case 2:
                        int disconnectReason2 = msg.arg1;
                        // As before, only an arg1 of exactly 3 stops polling, notifies, finishes
                        // and beeps.
                        if (disconnectReason2 == 3) {
                            none = MetroWeightActivity.NONE;
                            ServiceHelper.service.stopPolling();
                            ServiceHelper.showDisconnectedNotification(metroWActivity);
                            metroWActivity.finish();
                            tng = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                            tng.startTone(ToneGenerator.TONE_PROP_BEEP);
                            return;
                        }
                        return;
                    case 3:
                        none = MetroWeightActivity.NONE;
                        // Sets linkState to 1 before the icon update; case 6 later clears it to 0.
                        ServiceHelper.linkState = 1;
                        // Narrowing means 261 becomes 5 and selects the charging frames; charging
                        // shows bat_charging1 first unless the tag already held it.
                        ServiceHelper.batteryCode = (byte) msg.arg1;
                        if (ServiceHelper.batteryCode == 5) {
                            if (((Integer) metroWActivity.batteryView.getTag()).intValue() == R.drawable.bat_charging1) {
                                metroWActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                metroWActivity.batteryView.setTag(Integer.valueOf(R.drawable.bat_charging2));
                            } else {
                                metroWActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                metroWActivity.batteryView.setTag(Integer.valueOf(R.drawable.bat_charging1));
                            }
                        } else {
                            metroWActivity.batteryView.setImageResource(CustomWindow.surfaceIcon(ServiceHelper.batteryCode));
                        }
                        metroWActivity.antennaView.setImageResource(R.drawable.antenna);
                        metroWActivity.antennaView.setTag(Integer.valueOf(R.drawable.antenna));
                        return;
                    case 6:
                        // Here too arg1 is narrowed, so 257 counts as state 1 and clears
                        // linkState.
                        antennaState = (byte) msg.arg1;
                        none = MetroWeightActivity.NONE;
                        if (antennaState == 1) {
                            ServiceHelper.linkState = 0;
                            // Each message with state 1 advances one frame, so the warning blinks
                            // at the rate such messages arrive.
                            if (((Integer) metroWActivity.antennaView.getTag()).intValue() == R.drawable.antenna_warn1) {
                                metroWActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                metroWActivity.antennaView.setTag(Integer.valueOf(R.drawable.antenna_warn2));
                            } else {
                                metroWActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                metroWActivity.antennaView.setTag(Integer.valueOf(R.drawable.antenna_warn1));
                            }
                        }
                        return;
                    default:
                        return;
                }
            // Normative-values branch, identical apart from the cast to NormativeValsActivity.
            case 2:
                NormativeValsActivity normvActivity = (NormativeValsActivity) obj;
                if (normvActivity == null) {
                    return;
                }
                int curTestState3 = msg.what;
                switch (curTestState3) {
                    case 2:
                        int disconnectReason3 = msg.arg1;
                        // stopPolling is called on the static ServiceHelper.service shared by all
                        // screens, then this screen is finished.
                        if (disconnectReason3 == 3) {
                            none = NormativeValsActivity.NONE;
                            ServiceHelper.service.stopPolling();
                            ServiceHelper.showDisconnectedNotification(normvActivity);
                            normvActivity.finish();
                            tng = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                            tng.startTone(ToneGenerator.TONE_PROP_BEEP);
                            return;
                        }
                        return;
                    case 3:
                        none = NormativeValsActivity.NONE;
                        ServiceHelper.linkState = 1;
                        // Writes the shared batteryCode and linkState seen by all four branches
                        // before any icon is chosen.
                        ServiceHelper.batteryCode = (byte) msg.arg1;
                        if (ServiceHelper.batteryCode == 5) {
                            if (((Integer) normvActivity.batteryView.getTag()).intValue() == R.drawable.bat_charging1) {
                                normvActivity.batteryView.setImageResource(R.drawable.bat_charging2);
                                normvActivity.batteryView.setTag(Integer.valueOf(R.drawable.bat_charging2));
                            } else {
                                normvActivity.batteryView.setImageResource(R.drawable.bat_charging1);
                                normvActivity.batteryView.setTag(Integer.valueOf(R.drawable.bat_charging1));
                            }
                        } else {
                            normvActivity.batteryView.setImageResource(CustomWindow.surfaceIcon(ServiceHelper.batteryCode));
                        }
                        normvActivity.antennaView.setImageResource(R.drawable.antenna);
                        normvActivity.antennaView.setTag(Integer.valueOf(R.drawable.antenna));
                        return;
                    case 6:
                        antennaState = (byte) msg.arg1;
                        none = NormativeValsActivity.NONE;
                        // Other antenna states return without changing linkState or the icon.
                        if (antennaState == 1) {
                            ServiceHelper.linkState = 0;
                            if (((Integer) normvActivity.antennaView.getTag()).intValue() == R.drawable.antenna_warn1) {
                                normvActivity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                normvActivity.antennaView.setTag(Integer.valueOf(R.drawable.antenna_warn2));
                            } else {
                                normvActivity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                normvActivity.antennaView.setTag(Integer.valueOf(R.drawable.antenna_warn1));
                            }
                        }
                        return;
                    default:
                        return;
                }
            // Default serves activityType 3, set by the TestTypeActivity constructor.
            default:
                TestTypeActivity activity = (TestTypeActivity) obj;
                if (activity == null) {
                    return;
                }
                int curTestState4 = msg.what;
                switch (curTestState4) {
                    case 2:
                        int disconnectReason4 = msg.arg1;
                        // Same disconnect rule: arg1 must equal 3 exactly.
                        if (disconnectReason4 == 3) {
                            none = TestTypeActivity.NONE;
                            ServiceHelper.service.stopPolling();
                            ServiceHelper.showDisconnectedNotification(activity);
                            activity.finish();
                            tng = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
                            tng.startTone(ToneGenerator.TONE_PROP_BEEP);
                            return;
                        }
                        return;
                    case 3:
                        none = TestTypeActivity.NONE;
                        ServiceHelper.linkState = 1;
                        ServiceHelper.batteryCode = (byte) msg.arg1;
                        // As in the other branches, code 5 toggles the charging frames by tag and
                        // other codes go through surfaceIcon.
                        if (ServiceHelper.batteryCode == 5) {
                            if (((Integer) activity.batteryView.getTag()).intValue() == R.drawable.bat_charging1) {
                                activity.batteryView.setImageResource(R.drawable.bat_charging2);
                                activity.batteryView.setTag(Integer.valueOf(R.drawable.bat_charging2));
                            } else {
                                activity.batteryView.setImageResource(R.drawable.bat_charging1);
                                activity.batteryView.setTag(Integer.valueOf(R.drawable.bat_charging1));
                            }
                        } else {
                            activity.batteryView.setImageResource(CustomWindow.surfaceIcon(ServiceHelper.batteryCode));
                        }
                        // The antenna tag is reset too, so a later warning starts again at
                        // antenna_warn1.
                        activity.antennaView.setImageResource(R.drawable.antenna);
                        activity.antennaView.setTag(Integer.valueOf(R.drawable.antenna));
                        return;
                    case 6:
                        antennaState = (byte) msg.arg1;
                        none = TestTypeActivity.NONE;
                        // State 1 sets linkState to 0, the opposite of the 1 written by each
                        // battery message.
                        if (antennaState == 1) {
                            ServiceHelper.linkState = 0;
                            if (((Integer) activity.antennaView.getTag()).intValue() == R.drawable.antenna_warn1) {
                                activity.antennaView.setImageResource(R.drawable.antenna_warn2);
                                activity.antennaView.setTag(Integer.valueOf(R.drawable.antenna_warn2));
                            } else {
                                activity.antennaView.setImageResource(R.drawable.antenna_warn1);
                                activity.antennaView.setTag(Integer.valueOf(R.drawable.antenna_warn1));
                            }
                        }
                        return;
                    // Other message types are ignored for the test type screen too.
                    default:
                        return;
                }
        }
    }
}
