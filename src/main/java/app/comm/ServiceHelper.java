/*
 * Process-wide static hub holding the running CommService, the shared detector info, the chart
 * state, and the calculator and source objects that MeasurementTask and BluetoothConnectThread
 * read and write. It also turns raw numbers into display strings through Android string resources,
 * and builds output file names on the service. It checks that the service is connected and the
 * test calculator is present before work goes on. It posts a cached foreground notification plus
 * connected and disconnected notifications, which share notification id 1 and one channel id.
 */
package app.comm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lordalin.apps.virtuoso.ConnectingActivity;
import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.StartupActivity;
import com.lordalin.apps.virtuoso.sqlite.TestResult;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public abstract class ServiceHelper {
	
	private static DetectorInfo state;
	public static String serialNumber;
	public static String firmwareVersion;
	
	/**
	 * Starts at -1 until something outside this class stores a real code.
	 */
	public static byte batteryCode = -1;
	
	public static byte connectionErrorCode;
	
	public static byte linkState = -1;
	
	private static Notification notification = null;
	
	public static boolean demoMode;
	
	public static CommService service;
	
	public static ChartState scanState;
	
	public static DeviceController fragmentSupport;

	public static TestController calcGroupA;
				
	public static DemoController calcGroupB;

	public static DemoController calcGroupC;

	public static DemoController calcGroupD;
			
	public static DemoSource alarmMonitor;
	public static DemoSource doseMonitor;
	public static DemoSource timeMonitor;

	public static Detector sensorRegistry;
	
	/**
	 * Creates an empty DetectorInfo on first use or after setState(null), so callers never get
	 * null.
	 */
	public static DetectorInfo getState() {
		if (state == null)
			state = new DetectorInfo();
		return state;
	}

	public static void setState(DetectorInfo value) {
		state = value;
	}
	
    /**
     * Splits seconds into hours, minutes and seconds: 3725 gives 1, 2 and 5, printed as
     * "01:02:05". Hours of 100 or more print with more digits.
     */
    public static String formatDuration(final int elapsed) {
		int hours = elapsed/3600;
		int minutes = (elapsed - 3600*hours)/60;
		int seconds = elapsed - 3600*hours - 60*minutes;
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    public static String formatSeconds(Context context, int value) {
    	return Integer.toString(value) + ' ' + context.getString(R.string.sec);
    }

    public static String formatMeters(Context context, int value) {
    	return Integer.toString(value) + context.getString(R.string.m);
    }

    public static String formatWholeMeters(float value, Context context) {
    	return String.valueOf((int)value) + context.getString(R.string.m);
    }

    /**
     * Positive values take the north string, and zero or negative take the south string. The
     * fraction is turned into minutes and then seconds: 55.7558 gives 55°, 45' and 20.880" before
     * the sign.
     */
    public static String formatLatitude(double value, Context context) {
    	String sign = context.getString(value > 0 ? R.string.latN : R.string.latS);
    	double v = Math.abs(value);
    	int degree = (int)(v);
    	v = (v - degree) * 60;
    	int minute = (int)(v);
    	v = (v - minute) * 60;
    	return String.format("%d° %d' %.3f\"%s", degree, minute, v, sign);
    }

    /**
     * Same degree, minute and second split as formatLatitude, with east for positive values and
     * west for zero or negative.
     */
    public static String formatLongitude(double value, Context context) {
    	String sign = context.getString(value > 0 ? R.string.lonE : R.string.lonW);
    	double v = Math.abs(value);
    	int degree = (int)(v);
    	v = (v - degree) * 60;
    	int minute = (int)(v);
    	v = (v - minute) * 60;
    	return String.format("%d° %d' %.3f\"%s", degree, minute, v, sign);
    }

    /**
     * -1 is shown as a dash. Below 10, two decimals are used unless rounding to hundredths reaches
     * 10: 9.996 makes round(999.6) = 1000, and 1000 / 100 = 10, so it falls through to "10.0",
     * while 9.994 prints "9.99". Values above 50 print as "50".
     */
    public static String formatDoseRate(float value, Context context) {
    	if (value == -1)
    		return context.getString(R.string.dash);
    	if ((value < 10.0F)// менее 10
    		&& (Math.round(value*100)/100 < 10)) // при округлении 9.995 --> 10
    		return String.format("%1.2f",value);
    	if (value > 50.0F)// обрезать переполнение
    		return String.format("%.0f", 50.0F);
    	return String.format("%2.1f",value);
    }

    public static String unitFor(float value, Context context) {
    	return context.getString(value == -1 ? R.string.empty : R.string.uSvHr);
    }
    

    public static String formatDate(Context context, long value) {
    	SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.dtFormat)); 
    	return formatter.format(value);
    }

    public static String formatDateName(Context context, long value) {
    	SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.dtFormatName)); 
    	return formatter.format(value);
    }

    public static String formatFileDate(Context context, long value) {
    	SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.dtFormatFileName)); 
    	return formatter.format(value);
    }

    /**
     * Values above 10 get the approx prefix. The number always has four decimals followed by the
     * rate unit string.
     */
    public static String formatDose(float value, Context context) {
    	return (value > 10.0F ? context.getString(R.string.approx) : "")
    				+ String.format("%1.4f", value) 
    					+ ' ' + context.getString(R.string.uSvHr);
    }

    public static String formatCps(Context context, short value) {
    	return value == -1 ? context.getString(R.string.dash) : Short.toString(value) + ' ' + context.getString(R.string.cps);
    }

    public static String formatPercent(Context context, boolean more100, short value) {
    	return more100 ? context.getString(R.string.more100Percent) : Short.toString(value) + ' ' + context.getString(R.string.percent);
    }

    public static String formatCm(Context context, int value) {
    	return Integer.toString(value) + ' ' + context.getString(R.string.cm);
    }

    public static String formatWeight(float value, Context context) {
    	return Float.toString(value) + ' ' + context.getString(R.string.weightUnits);
    }

    /**
     * Several codes share a name: 12 and 42, 15 and 38, and 16 and 41. Any code not listed gives
     * an empty string.
     */
    public static String getSurfaceName(Context context, byte surface) {
    	switch (surface) {
    	case 0: return context.getString(R.string.waterMilk); 
    	case 1: return context.getString(R.string.babyNutr); 
    	case 2: return context.getString(R.string.meatFish); 
    	case 3: return context.getString(R.string.vegetFruits); 
    	case 4: return context.getString(R.string.grainCorn); 
    	case 5: return context.getString(R.string.driedFood); 
    	case 6: return context.getString(R.string.grassTea); 
    	case 7: return context.getString(R.string.berries);
    	case 12: return context.getString(R.string.grunt);
    	case 13: return context.getString(R.string.gazon);
    	case 14: return context.getString(R.string.boloto);
    	case 15: return context.getString(R.string.pisok);
    	case 16: return context.getString(R.string.shchebin); 
    	case 17: return context.getString(R.string.asfaltBeton); 
    	case 24: return context.getString(R.string.woodBark);
    	case 25: return context.getString(R.string.woodDry);
    	case 26: return context.getString(R.string.woodWet);
    	case 36: return context.getString(R.string.granit);
    	case 37: return context.getString(R.string.tsement);
    	case 38: return context.getString(R.string.pisok);
    	case 39: return context.getString(R.string.beton);
    	case 40: return context.getString(R.string.tsehla);
    	case 41: return context.getString(R.string.shchebin); 
    	case 42: return context.getString(R.string.grunt);
    	default: return "";
    	}
    }

    /**
     * Joins the formatted values of plain-type results with ", ", and skips other results. If any
     * plain result formats to an empty string, the not-detected text is returned at once and the
     * parts built so far are dropped. An empty list gives "".
     */
    public static String describeResults(Context context, ArrayList<TestResult> listResults) {
    	String result = "";
    	for (TestResult r: listResults)
    	if (r.isPlainType()) {
    		if (result != "")
    			result = result.concat(", ");
    		String name = r.formatValue(context);
    		if (name.equals(""))
    			return context.getString(R.string.notDetected);
    		else
    			result=result.concat(name);
    	}
    	return result;
    }

    /**
     * Needs service to be set. A non-empty objectName is wrapped in underscores before the
     * formatted date, so name A and date D give "trend_A_D.txt", "yn_A_D.txt" and
     * "spectrums_in_A_D.sph".
     */
    public static void setFileNames(Context context, final String objectName, final long dateTime) {
    CommService srv = service;	
    String text = objectName != "" ? 
    		"_" + objectName + "_" : objectName;
   // генерация имени файла
    text = text + formatFileDate(context, dateTime);
    srv.trendFileName = "trend" + text + ".txt";
    srv.yesNoFileName = "yn" + text + ".txt";
    srv.spectrumFileName = "spectrums_in" + text + ".sph";
    }
    
    /**
     * Builds the notification once and caches it, so later calls return the same object whatever
     * context they pass. On API 26 and later, the channel is registered before the builder is
     * bound to its id.
     */
    public static Notification getForegroundNotification(final Context context) {
    	Notification.Builder builder;
    	if (notification == null) {
    	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    	    	synchronized (ServiceHelper.class) {
    	    		NotificationManager notificationManager =
    	    				(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	    		NotificationHelper.configureChannel();
    	    		NotificationChannel channel = NotificationHelper.createChannel();
    	    		NotificationHelper.enableLights(channel);
    	    		if (notificationManager != null)
    	    			notificationManager.createNotificationChannel(channel);
    	    	}
    	        builder = NotificationHelper.createBuilder(context);
    	    } else
    	        builder = new Notification.Builder(context);
       		builder.
        			setContentTitle(context.getText(R.string.app_name)).
        			setContentText(context.getText(R.string.notificationTrackStarted)).
        			setSmallIcon(R.drawable.ic_notification_tracking).
    				setOngoing(true);
        // PendingIntent для уведомления
    	    Intent notificationIntent = 
    	    		new Intent(context, StartupActivity.class);
    	    notificationIntent.setAction(Intent.ACTION_MAIN);
    	    notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    	    // The tap opens StartupActivity as a launcher start. The flag is FLAG_MUTABLE from API
    	    // 31 and FLAG_CANCEL_CURRENT below that.
    	    PendingIntent intent = 
    	    PendingIntent.getActivity(context, 0, notificationIntent, 
    				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S 
    				? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
    	    builder.setContentIntent(intent);
    	    notification = builder.build();
    	}
    	return notification;
    }
    
	// Пустая строка, если сервис подключён и (при проверке) калькулятор текущего теста задан.
	public static String checkServiceState(boolean checkCalculator) {
		// In demo mode the check passes without looking at the service.
		if (demoMode) 
			return "";
		// A missing service returns a message without a reset, since there is nothing to reset.
		CommService srv = service;
		if (srv == null)
			return "service is null. stopping...";
		// Any stage other than 2 resets the service, so the caller gets both the reset and a
		// non-empty reason.
		if (srv.getStage() != 2) {
            srv.reset();
			return "service not connected. stopping...";
		}
		if (checkCalculator) {
			boolean calcMissing;
			// Only test kinds 0, 1 and 4 have their calculator state checked, and every other kind
			// passes.
			switch (srv.testKind) {
			case 0: calcMissing = calcGroupB.state == null; break;
			case 1: calcMissing = calcGroupC.state == null; break;
			case 4: calcMissing = calcGroupD.state == null; break;
			default: calcMissing = false; break;
			}
			if (calcMissing) {
	            srv.reset();
	            return "calc is null. stopping...";
			}
		}
		return "";
	}

	public static void showDisconnectedNotification(final CustomWindow foreground) {
		// очистить предыдущее уведомление
		NotificationManager notificationManager = (NotificationManager)foreground.
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancelling id 1 first removes the connected notification, which uses the same id, before
		// the disconnected one is posted in its place.
		notificationManager.cancel(1);
		NotificationManager notifyMgr = (NotificationManager)foreground.
				getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts to the channel id that showConnectedNotification and getForegroundNotification
		// register on API 26 and later.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(foreground, "com.lordalin.apps.virtuoso");
		builder.setSmallIcon(R.drawable.ic_stat_disconnected);
		builder.setContentTitle(getState().name);
		builder.setContentText(foreground.getString(R.string.detectorDisconnected));
	    Intent intent = new Intent(foreground,StartupActivity.class); 
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
		builder.setContentIntent(
				PendingIntent.getActivity(foreground, 0, intent, 
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notifyMgr.notify(1, builder.build());
	}
	
	public static void showConnectedNotification(final ConnectingActivity foreground) {
		NotificationManager notifyMgr = (NotificationManager)foreground.
				getSystemService(Context.NOTIFICATION_SERVICE);
		// the channel that the connected and disconnected notifications post to
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notifyMgr.createNotificationChannel(NotificationHelper.createChannel());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(foreground, "com.lordalin.apps.virtuoso");
		builder.setSmallIcon(R.drawable.ic_stat_connected);
		builder.setContentTitle(getState().name);
		builder.setContentText(foreground.getString(R.string.detectorConnected));
		// A zero timestamp and the ongoing flag keep this notification pinned without a time
		// shown, until showDisconnectedNotification cancels id 1.
		builder.setWhen(0L); 
		builder.setOngoing(true);
	    Intent intent = new Intent(foreground,StartupActivity.class); 
	    intent.setAction(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);
		builder.setContentIntent(
				PendingIntent.getActivity(foreground, 0, intent, 
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		notifyMgr.notify(1, builder.build());
	}
		
}
