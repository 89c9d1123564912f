/*
 * Wraps API-level differences for lock-screen and status-bar window behavior, runtime permission
 * checks and Bluetooth adapter setup, plus small file read, write and delete helpers under the
 * app's files directory. The flag helpers return a window flag on older API levels; on newer ones
 * they act on the activity or window themselves and return 0, so callers can OR the result into
 * their flags either way. The permission checks share one pattern: report whether the permission
 * for this API level is granted and, if not, append what to request to the caller's list. Static
 * state holds the Bluetooth adapter, a low-RAM marker and the random source for receipt file
 * names.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public abstract class DeviceUtils {
private static BluetoothAdapter bluetoothAdapter=null;
private static boolean lowRamDevice=false;
private static final Random random=new Random(System.currentTimeMillis());

/**
 * Example: on API 26 this returns FLAG_SHOW_WHEN_LOCKED; on 27 and above it calls
 * setShowWhenLocked when activity is non-null and returns 0.
 */
public static int getLockScreenFlags(Activity activity) {
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel < 26) {
			return WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
		} else if (apiLevel < 27) {
			return WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		} else {
			if (activity != null) {
				activity.setShowWhenLocked(true);
			}
			return 0;
		}
	}

/**
 * Below 27, returns the window flag for the caller to add. On 27 and above it sets the activity
 * directly and returns 0, as getLockScreenFlags does.
 */
public static int getTurnScreenOnFlag(Activity activity){
		if (Build.VERSION.SDK_INT >= 27 && activity != null) {
			activity.setTurnScreenOn(true);
		}
		return Build.VERSION.SDK_INT < 27 ? WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON : 0;
	}

/**
 * Each check is stored in its own variable before the &&, so every check runs and appends its
 * missing permissions, not just the first that fails.
 */
public static boolean hasAllPermissions(List permissions, Context context) {
		boolean hasStorage = checkStoragePermissions(permissions, context);
		boolean hasBluetooth = checkBluetoothPermissions(permissions, context);
		boolean hasNotifications = checkNotificationPermission(permissions, context);
		return hasStorage && hasBluetooth && hasNotifications;
	}

public static boolean hasPermission(Context context, String permission) {
		// A null context counts as not granted.
		return context != null && androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

/**
 * On API 30 and above, window must be non-null, because the status bar is hidden directly through
 * its insets controller.
 */
public static int hideStatusBarFlags(Window window){
		if(Build.VERSION.SDK_INT < 30) {
			return WindowManager.LayoutParams.FLAG_FULLSCREEN;
		} else {
			window.getInsetsController().hide(WindowInsets.Type.statusBars());
			return 0;
		}
	}

/**
 * Returns a receipts folder under the app's files directory, creating it if missing; a null
 * context gives null.
 */
public static File getReceiptsDir(Context context){
		File dir=getFilesDirectory(context);
		File receiptsDir;
		if(dir!=null){
			receiptsDir = new File(dir,"receipts");
		} else {
			receiptsDir = null;
		}
		if(receiptsDir!=null && !receiptsDir.exists()){
			receiptsDir.mkdir();
		}
		return receiptsDir;
	}

/**
 * Below API 23 no permission is checked and the result is true. Example: on API 29 without coarse
 * location, this returns false and adds ACCESS_COARSE_LOCATION and ACCESS_FINE_LOCATION; on API 31
 * it adds BLUETOOTH_CONNECT and BLUETOOTH_SCAN. A null context returns false and adds nothing.
 */
public static boolean checkBluetoothPermissions(List permissions, Context context) {
		final int apiLevel = Build.VERSION.SDK_INT;
		boolean hasPermission = false;
		if (context != null) {
			String permission = null;
			if (apiLevel >= 31) {
				permission = Manifest.permission.BLUETOOTH_CONNECT;
			} else if (apiLevel >= 23) {
				permission = Manifest.permission.ACCESS_COARSE_LOCATION;
			}
			if (permission == null || hasPermission(context, permission)) {
				hasPermission = true;
			}
			if (!hasPermission && permissions != null) {
				if (apiLevel >= 31) {
					permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
					permissions.add(Manifest.permission.BLUETOOTH_SCAN);
				} else {
					permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
					permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
				}
			}
		}
		return hasPermission;
	}

/**
 * WRITE_EXTERNAL_STORAGE is checked only below API 29; from 29 on, the result is true. When it is
 * missing, both the write and read storage permissions are added.
 */
public static boolean checkStoragePermissions(List permissions, Context context) {
		boolean hasPermission=false;
		if(context!=null){
			String permission=null;
			if(Build.VERSION.SDK_INT<29){
				permission=Manifest.permission.WRITE_EXTERNAL_STORAGE;
			}
			if(permission==null || hasPermission(context, permission)){
				hasPermission=true;
			}
			if(hasPermission==false && permissions!=null){
				permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}
		}
		return hasPermission;
	}

/**
 * Only API 33 and above checks POST_NOTIFICATIONS, so the add below runs only when permission is
 * non-null.
 */
public static boolean checkNotificationPermission(List permissions, Context context) {
		boolean hasPermission=false;
		if(context!=null){
			String permission=null;
			if(Build.VERSION.SDK_INT>=33){
				permission=Manifest.permission.POST_NOTIFICATIONS;
			}
			if(permission==null || hasPermission(context, permission)){
				hasPermission=true;
			}
			if(hasPermission==false && permissions!=null){
				permissions.add(permission);
			}
		}
		return hasPermission;
	}

/**
 * Returns File.delete's result; a null file gives false.
 */
public static boolean deleteFile(File file){
		boolean deleted=false;
		if(file!=null){
			deleted=file.delete();
		}
		return deleted;
	}

public static boolean deletePath(String fileName){
		if(fileName!=null){
			return deleteFile(new File(fileName));
		}else{
			return false;
		}
	}

/**
 * Null until initBluetoothAdapter finds an adapter.
 */
public static BluetoothAdapter getBluetoothAdapter(){
		return bluetoothAdapter;
	}

public static void writeFileText(File file, String contents) throws IOException {
		if(file==null || contents==null){
			throw new IOException("The File is null or its text is null");
		}
		// FileWriter without append replaces any existing contents; try-with-resources closes the
		// writer even if write throws.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))){
			writer.write(contents);
		}
	}

/**
 * Reads in 8192-char chunks until read returns -1, building the whole text in memory.
 */
private static String readFileText(File file) throws IOException {
		StringBuilder result=new StringBuilder();
		try(BufferedReader reader=new BufferedReader(new FileReader(file))){
			int nchars, maxcap=8192;
			char[] buffer=new char[maxcap];
			while((nchars=reader.read(buffer, 0, maxcap))>=0){
				if(nchars>0){
					result.append(String.copyValueOf(buffer, 0, nchars));
				}
			}
		}
		return result.toString();
	}

/**
 * A missing file with a non-null default returns the default; a missing file with no default, or a
 * null filename, throws.
 */
public static String readTextOrDefault(String filename, String defaultText) throws IOException {
		if(filename==null){
			throw new IOException("The filename is null");
		}
		File file=new File(filename);
		if(file.exists()==false && defaultText==null){
			throw new IOException("The file does not exist or there are no default contents");
		}
		return file.exists() ? readFileText(file) : defaultText;
	}

public static File getFilesDirectory(Context context){
		return (context!=null) ? context.getFilesDir() : null;
	}

/**
 * Only builds a path; no file is created. nextInt can be negative, so names look like
 * receipts42.dat or receipts-7.dat, and the generator is seeded from the clock when the class
 * loads.
 */
public static File createReceiptFile(Context context) {
		File dir = getReceiptsDir(context);
		return dir != null ? new File(dir, "receipts" + random.nextInt() + ".dat") : null;
	}

public static WebViewClient createWebViewClient(ProgressBar progressBar) {
		// Below API 24 the String overload of shouldOverrideUrlLoading is used, and from 24 the
		// WebResourceRequest one. Both load the link into the same view and return true, so
		// navigation stays in the WebView. The progress bar shows when a page starts and hides
		// when it finishes.
		return Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N ? new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

		} : new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				view.loadUrl(request.getUrl().toString());
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		};
	}

/**
 * The listed Lenovo model is marked low-RAM directly; others ask ActivityManager on API 26 and
 * above. Below 26, or with a null activity, the stored value is left as it was.
 */
public static void detectLowRamDevice(Activity activity) {
		String manufacturer=Build.MANUFACTURER;
		String model=Build.MODEL;
		if (activity != null) {
			if (!TextUtils.isEmpty(manufacturer) && !TextUtils.isEmpty(model) && manufacturer.equals("LENOVO") && model.equals("TB300FU")) {
				lowRamDevice = true;
			}else if(Build.VERSION.SDK_INT >= 26) {
				ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
				lowRamDevice = am.isLowRamDevice();
			}
		}
	}

/**
 * A null context clears the adapter. On API 31 and above the adapter comes from BluetoothManager,
 * and if that service is null the previous adapter is kept. An adapter that is found but disabled
 * is switched on.
 */
public static void initBluetoothAdapter(Context context){
		if(context==null){
			bluetoothAdapter=null;
		}else if(Build.VERSION.SDK_INT < 31){
			bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
		}else{
			BluetoothManager bm=(BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
			if(bm!=null){
				bluetoothAdapter=bm.getAdapter();
			}
		}
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
	}

/**
 * An interrupt ends the sleep early and is not rethrown.
 */
public static void sleepQuietly(long millis){
		try{
			Thread.sleep(millis);
		}catch(InterruptedException ex){
		}
	}
}
