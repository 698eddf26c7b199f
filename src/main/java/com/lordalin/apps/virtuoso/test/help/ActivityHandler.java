/*
 * Routes status messages from the background service to whichever help screen created it, and
 * keeps that screen's antenna and battery icons current. The activity is held weakly, so once it
 * is collected every message is dropped. Code 3 marks the link as up and sets the battery icon.
 * Code 6 with argument 1 marks the link as lost and blinks the antenna. Code 2 with argument 3
 * resets the service, shows a disconnect notification, closes the screen and beeps. The icon
 * blinking uses each view's tag to record the drawable currently shown.
 */
package com.lordalin.apps.virtuoso.test.help;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.comm.ServiceHelper;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import java.lang.ref.WeakReference;

final class ActivityHandler extends Handler {

	/**
	 * Weak so that queued messages cannot keep a closed screen in memory; get() returns null once
	 * it is collected.
	 */
	private final WeakReference activityRef;
	/**
	 * Set only by the constructor overloads, so it always matches the class of the referent and
	 * the casts below cannot mismatch.
	 */
	public final int screenIndex; // 0 - CsHelpActivity, 1 - NORMHelpActivity

	@Override
	public final void handleMessage(final Message msg) {
		final AppCompatActivity activity = (AppCompatActivity) activityRef.get();
		if (activity != null) {
			final ImageView antennaView;
			final ImageView batteryView;
			final byte surface;
			final byte level;
			switch (msg.what) {
				case 3:
					// arg1 carries the battery code, which is also published through ServiceHelper
					// for other screens.
					surface = (byte) msg.arg1;
					ServiceHelper.linkState = 1;
					ServiceHelper.batteryCode = surface;
					if (screenIndex == 0) {
						antennaView = ((CsHelpActivity) activity).antennaView;
						batteryView = ((CsHelpActivity) activity).batteryView;
					} else {
						antennaView = ((NORMHelpActivity) activity).antennaView;
						batteryView = ((NORMHelpActivity) activity).batteryView;
					}
					// For code 5, each message flips between the two charging frames, using the
					// tag as the current frame. The tag must already hold an Integer, which both
					// activities seed in onCreate.
					if (surface == 5) {
						if ((Integer) batteryView.getTag() == R.drawable.bat_charging1) {
							batteryView.setImageResource(R.drawable.bat_charging2);
							batteryView.setTag(R.drawable.bat_charging2);
						} else {
							batteryView.setImageResource(R.drawable.bat_charging1);
							batteryView.setTag(R.drawable.bat_charging1);
						}
					} else {
						// The tag is not updated here, so a later code-5 message picks its frame
						// from the last charging frame it set.
						batteryView.setImageResource(CustomWindow.getBatteryIcon(surface));
					}
					// Resetting the tag to the plain antenna means the next warning blink always
					// starts at antenna_warn1.
					antennaView.setImageResource(R.drawable.antenna);
					antennaView.setTag(R.drawable.antenna);
					break;
				case 2:
					level = (byte) msg.arg1;
					// Only level 3 ends the session; other levels are ignored.
					if (level == 3) {
						if (screenIndex == 0) {
							ServiceHelper.service.reset();
							ServiceHelper.showDisconnectedNotification((CsHelpActivity) activity);
							((CsHelpActivity) activity).finish();
						} else {
							ServiceHelper.service.reset();
							ServiceHelper.showDisconnectedNotification((NORMHelpActivity) activity);
							((NORMHelpActivity) activity).finish();
						}
						final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);
						tg.startTone(ToneGenerator.TONE_PROP_BEEP);
					}
					break;
				case 6:
					byte pwrErr = (byte) msg.arg1;
					if (pwrErr == 1) {
						ServiceHelper.linkState = 0;
						if (screenIndex == 0) {
							antennaView = ((CsHelpActivity) activity).antennaView;
						} else {
							antennaView = ((NORMHelpActivity) activity).antennaView;
						}
						// Each pwrErr 1 message alternates the warning frame, so repeated messages
						// make the antenna blink.
						if ((Integer) antennaView.getTag() == R.drawable.antenna_warn1) {
							antennaView.setImageResource(R.drawable.antenna_warn2);
							antennaView.setTag(R.drawable.antenna_warn2);
						} else {
							antennaView.setImageResource(R.drawable.antenna_warn1);
							antennaView.setTag(R.drawable.antenna_warn1);
						}
					}
			}
		}
	}

	/**
	 * Binds to the CS help screen; screenIndex 0 selects the CsHelpActivity casts.
	 */
	public ActivityHandler(final CsHelpActivity csHelp) {
		super();
		screenIndex = 0;
		activityRef = new WeakReference(csHelp);
	}

	/**
	 * Binds to the NORM help screen; screenIndex 1 selects the NORMHelpActivity casts.
	 */
	public ActivityHandler(final NORMHelpActivity normHelp) {
		super();
		screenIndex = 1;
		activityRef = new WeakReference(normHelp);
	}
}
