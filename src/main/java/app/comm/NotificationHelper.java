/*
 * Makes the notification channel and the builders bound to it for API 26 and later. Both use the
 * same channel id, so builders from createBuilder post to the channel from createChannel, which
 * has default importance.
 */
package app.comm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public abstract class NotificationHelper {
	
	public static Notification.Builder createBuilder(Context context) {
		return new Notification.Builder(context,"com.lordalin.apps.virtuoso");
	}

	public static NotificationChannel createChannel() {
		return new NotificationChannel("com.lordalin.apps.virtuoso", "VirtuosoLocationService", NotificationManager.IMPORTANCE_DEFAULT);
	}
	
	public static void configureChannel() {
	}
	
	public static void enableLights(NotificationChannel channel) {
		channel.enableLights(true);
	}


}
