/*
 * Groups static helpers the app calls directly: reading error and success fields out of JSON
 * server replies, composing a one-line device and install summary, picking a localized weekday
 * name, scheduling a repeating broadcast alarm, and driving one background thread that holds a
 * partial wake lock. The wake lock path needs startWakeThread first. After that, acquireWakeLock
 * and releaseWakeLock only put true or false on that thread's queue, and only the thread touches
 * the lock. Failures in JSON parsing or package lookups are reported to Sentry and turned into
 * default return values instead of being thrown.
 */
package app.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.albetix.albetixConsole.R;

import app.settings.AppPreferences;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/** Application level utility functions for system services and background threads. */
public abstract class AppUtils {
	static String wakeLockTag="Acme:AcmeWakeUp";
	/**
	 * Timeout in milliseconds passed to each acquire, so a held lock expires after ten minutes
	 * even if no stop signal arrives.
	 */
	static long wakeLockTimeout=600000;
	/**
	 * Set once by startWakeThread and never cleared here, so later starts are ignored.
	 */
	private static WakeLockThread wakeThread;

	/**
	 * Checks "Error" before "error"; isNull is true both for a missing key and for a JSON null.
	 * Unparsable text or neither key yields an empty string, e.g. {"error":"Bad pin"} gives "Bad
	 * pin" and "oops" gives "".
	 */
	public static String parseErrorMessage(String response){
		String errorMessage = "";
		try {
			JSONObject result = new JSONObject(response);
			if (!result.isNull("Error")) {
				errorMessage = result.getString("Error");
			} else if (!result.isNull("error")) {
				errorMessage = result.getString("error");
			}
		} catch (Exception e) {
			Sentry.captureException(e);
		}
		return errorMessage;
	}

	/**
	 * Builds one pipe-separated line such as "OS: x(y) | API: 33 | Device: ... | Source: Google
	 * Play". If the package lookup fails, the version part reads "vnull".
	 */
	public static String buildDeviceInfo(Context context){
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Sentry.captureException(e);
		}
		String appVersion = pInfo != null ? pInfo.versionName : null;

		String name = "OS: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
		name += " | API: " + Build.VERSION.SDK_INT;
		name += " | Device: " + Build.DEVICE;
		name += " | Model: " + Build.MODEL + " (" + Build.PRODUCT + ")";
		name += " | App: v" + appVersion;
		name += " | Printer: " + AppPreferences.getNetworkPrinterName();
		String installSource = isInstalledFromPlayStore(context) ? "Google Play" : "Side-Loaded";
		name += " | Source: " + installSource;
		return name;
	}

	/**
	 * Defaults to true: a reply lacking both keys, or text that is not a JSON object, counts as
	 * success. "success" is checked before "IsSuccess".
	 */
	public static boolean parseSuccess(String response){
		boolean success = true;
		try {
			JSONObject result = new JSONObject(response);
			if (!result.isNull("success")) {
				success = result.getBoolean("success");
			} else if (!result.isNull("IsSuccess")) {
				success = result.getBoolean("IsSuccess");
			}
		} catch (Exception e) {
			Sentry.captureException(e);
		}
		return success;
	}

	/**
	 * Context.getDrawable exists from API 21; older levels fall back to the deprecated Resources
	 * call.
	 */
	public static Drawable getDrawableCompat(Context context,int id){
		final int apiLevel=Build.VERSION.SDK_INT;
		if(apiLevel >= 21){
			return context.getDrawable(id);
		}else{
			return context.getResources().getDrawable(id);
		}
	}

	public static String getLocalizedToday(Context context) {
		Calendar c=Calendar.getInstance();
		Date date=c.getTime();
		// Formats the weekday in English whatever the device locale, so the case labels below
		// match. For example, a Wednesday gives "Wednesday" and then R.string.wed; a name matching
		// no case would be returned unchanged.
		SimpleDateFormat simpleDateformat=new SimpleDateFormat("EEEE", Locale.ENGLISH);
		String todayText=simpleDateformat.format(date.getTime());
		switch (todayText) {
			case "Sunday":
				todayText = context.getString(R.string.sun);
				break;
			case "Monday":
				todayText = context.getString(R.string.mon);
				break;
			case "Tuesday":
				todayText = context.getString(R.string.tue);
				break;
			case "Wednesday":
				todayText = context.getString(R.string.wed);
				break;
			case "Thursday":
				todayText = context.getString(R.string.thu);
				break;
			case "Friday":
				todayText = context.getString(R.string.fri);
				break;
			case "Saturday":
				todayText = context.getString(R.string.sat);
				break;
		}
		return todayText;
	}

	public static void scheduleRepeatingAlarm(Context context, Class broadcast, int alarmType, long interval){
		AlarmManager alarmScheduler = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, broadcast);
		// Request code 0 and the same receiver class give an equal PendingIntent on each call, and
		// AlarmManager replaces an alarm with an equal PendingIntent, so calling again reschedules
		// instead of adding. The first firing is now; if the alarm service is unavailable, nothing
		// is scheduled.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		if (alarmScheduler != null) {
			alarmScheduler.setRepeating(alarmType, System.currentTimeMillis(), interval, pendingIntent);
		}
	}

	/**
	 * Does nothing until startWakeThread has run; the context argument is not used.
	 */
	public static void acquireWakeLock(Context context){
		if(wakeThread!=null){
			wakeThread.enqueue(true);
		}
	}

	public static void releaseWakeLock(){
		if(wakeThread!=null){
			// Queues the stop signal, which ends the thread and releases the lock, then blocks the
			// caller for 500 ms.
			wakeThread.enqueue(false);
			DeviceUtils.sleepQuietly(500);
		}
	}

	@SuppressWarnings("deprecation")
	static String getInstallerPackage(Context context) throws PackageManager.NameNotFoundException {
		// API 30 moved installer lookup to getInstallSourceInfo, which can throw
		// NameNotFoundException to the caller.
		if(Build.VERSION.SDK_INT < 30) {
			return context.getPackageManager().getInstallerPackageName(context.getPackageName());
		} else {
			return context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
		}
	}

	public static void startWakeThread(Context context){
		// Only the first call with a non-null context creates and starts the thread.
		if(context!=null && wakeThread==null){
			wakeThread=new WakeLockThread(context);
			wakeThread.start();
		}
	}

	public static boolean isInstalledFromPlayStore(Context context) {
		boolean result = false;
		try {
			String packageName = getInstallerPackage(context);
			if (packageName != null) {
				// com.android.vending is the Play Store's package name; a null installer or any
				// thrown error leaves the result false.
				result = packageName.equals("com.android.vending");
				Log.v("ACME APP", "INSTALLER: " + packageName + " RESULT: " + result);
			}
		} catch (Throwable ex) {
			Sentry.captureException(ex);
		}
		return result;
	}

	/**
	 * Sole consumer of the queue: each true acquires the wake lock if it is not already held, and
	 * the first false ends the loop and releases everything.
	 */
	static class WakeLockThread extends Thread{
		private PowerManager powerManager;
		private PowerManager.WakeLock wakeLock;
		private LinkedBlockingQueue queue;
		private boolean wakeLockHeld=false;

		WakeLockThread(Context context){
			// Taken from the application context, and the given context is not stored.
			powerManager=(PowerManager)context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			wakeLock=powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, wakeLockTag);
			queue=new LinkedBlockingQueue();
			setName(this.getClass().getSimpleName());
		}

		void enqueue(boolean flag){
			if(queue!=null){
				try{
					// put on an unbounded LinkedBlockingQueue does not block; once release has set
					// the queue to null, calls are silently dropped.
					queue.put(flag);
				}catch(InterruptedException ex){
					Sentry.captureException(ex);
				}
			}
		}

		/**
		 * Clears pending signals, releases a held lock and nulls the fields; run calls it after
		 * the loop, and the null queue check makes any second call do nothing.
		 */
		void release(){
			if(queue!=null){
				queue.clear();
				if(wakeLock.isHeld()){
					wakeLock.release();
					wakeLockHeld=false;
				}
				wakeLock=null;
				powerManager=null;
				queue=null;
			}
		}

		@Override
		public void run(){
			boolean canExit=false;
			while(!canExit){
				try{
					// take blocks until a signal arrives; the raw queue holds Boolean values,
					// unboxed here.
					boolean shouldWake=(boolean)queue.take();
					if(shouldWake){
						if(!wakeLock.isHeld()){
							// A true that arrives while the lock is held is ignored, so it does
							// not extend the ten-minute timeout.
							wakeLock.acquire(wakeLockTimeout);
							wakeLockHeld=true;
						}
					}else{
						canExit=true;
					}
				}catch(InterruptedException e){
					// An interrupt does not end the thread; it is reported and the loop waits for
					// the next signal.
					Sentry.captureException(e);
				}
			}
			release();
		}
	}
}
