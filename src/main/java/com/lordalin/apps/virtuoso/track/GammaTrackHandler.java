/*
 * Turns service messages into updates of the track screen's status icons and of
 * ServiceHelper.linkState. Only a weak reference to the activity is held, so a queued message does
 * not keep a closed activity alive, and messages that arrive after it is collected are dropped.
 * msg.what selects a branch, arg1 carries the battery, connection or antenna code, and values
 * without a branch are ignored.
 */
package com.lordalin.apps.virtuoso.track;

import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;

import java.lang.ref.WeakReference;

import app.comm.GammaReading;
import app.comm.ServiceHelper;

final class GammaTrackHandler extends Handler {
    private final WeakReference activityRef;
	
	public GammaTrackHandler(GammaTrackActivity activity) {
		this.activityRef = new WeakReference(activity);
	}
	
    @Override
    public final void handleMessage(final Message msg) {
        int connectionState, antennaState, index;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        final GammaTrackActivity activity = (GammaTrackActivity)this.activityRef.get();
        if (activity == null) return;

        switch (msg.what) {
            case 3:
            	index = GammaTrackActivity.DEFAULT_INDEX;
            	
            	// Each message of this kind sets linkState to 1 and shows the normal antenna.
            	ServiceHelper.linkState = 1;
            	// Battery code 5 alternates two charging icons, using the view's tag to remember
            	// which one is shown. A tag of bat_charging1 shows and stores bat_charging2, and
            	// the next message flips back. Other codes map through
            	// CustomWindow.getBatteryIcon.
            	final byte batteryCode = (byte) msg.arg1;
    	    	ServiceHelper.batteryCode = batteryCode;
            	if (batteryCode == 5) {
                	index = (Integer) activity.batteryView.getTag();
            		if (index == R.drawable.bat_charging1) {
    	    	    	activity.batteryView.setImageResource(R.drawable.bat_charging2);
                    	index = R.drawable.bat_charging2;
            			activity.batteryView.setTag(index);
            		} else {
    	    	    	activity.batteryView.setImageResource(R.drawable.bat_charging1);
                    	index = R.drawable.bat_charging1;
            			activity.batteryView.setTag(index);
            		}
            	} else {
    		    	activity.batteryView.setImageResource(CustomWindow.getBatteryIcon(batteryCode));
            	}
		    	activity.antennaView.setImageResource(R.drawable.antenna);
		    	index = R.drawable.antenna;
            	// Resetting the tag makes the next antenna warning show antenna_warn1 first.
            	activity.antennaView.setTag(index);
                break;
            case 5:
            	GammaTrackActivity.postLocationState();
            	ServiceHelper.linkState = 1;
		    	activity.antennaView.setImageResource(R.drawable.antenna);
            	index = R.drawable.antenna;
            	activity.antennaView.setTag(index);
                break;
            case 2:
            	connectionState = msg.arg1;
            	switch (connectionState) {
                // Only code 3 acts: it resets the service, shows a disconnect notification, closes
                // the screen and plays a beep.
                case 3:
                	index = GammaTrackActivity.DEFAULT_INDEX;
    	    	    
                	ServiceHelper.service.reset();
                	ServiceHelper.showDisconnectedNotification(activity);
                	activity.finish();
                	new ToneGenerator(android.media.AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP);
                    break;
            	}
	    	    break;
            case 6:
            	antennaState = (byte) msg.arg1;
            	index = GammaTrackActivity.DEFAULT_INDEX;
            	switch (antennaState) {
                // Code 1 marks the link down and alternates the two warning icons by tag, like the
                // charging icons. Code 0 sets the readings to -1 and republishes them.
                case 1:
                	ServiceHelper.linkState = 0;
                	index = (Integer) activity.antennaView.getTag();
            		if (index == R.drawable.antenna_warn1) {
    	    	    	activity.antennaView.setImageResource(R.drawable.antenna_warn2);
                    	index = R.drawable.antenna_warn2;
            			activity.antennaView.setTag(index);
            		} else {
    	    	    	activity.antennaView.setImageResource(R.drawable.antenna_warn1);
                    	index = R.drawable.antenna_warn1;
            			activity.antennaView.setTag(index);
            		}
                	break;
                case 0:
                	GammaReading model = ServiceHelper.service.model;
                	model.doseRate = -1.0F;
                	model.intensity = -1;
            		GammaTrackActivity.postLocationState();
                	break;
            	}
                break;
            case 4:
            	// store the detector's identity and sensitivity
            	index = GammaTrackActivity.DEFAULT_INDEX;
        		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        		editor = preferences.edit();
        		editor.putString("serial", ServiceHelper.serialNumber);
        		editor.putString("firmware", ServiceHelper.firmwareVersion);
        		editor.putFloat("sensitivity", ServiceHelper.getState().sensitivity);
        		// commit writes the preferences synchronously on this thread.
        		editor.commit();
            	break;
            case 13:
            	// Exceptions from republishing are swallowed here, unlike in the other branches
            	// that republish.
            	try {
                	GammaTrackActivity.postLocationState();
	            } catch (Exception e) {}
				break;
        }
    }
    
}
