/*
 * Holds app settings in one static class, split between two kinds of storage. Printer flags,
 * receipt formatting, sounds, the console URL and location credentials are kept in a private
 * SharedPreferences file, where each getter supplies its own default. Device name, printer
 * addresses, order date, store info, menu code, device id and orders live only in static fields
 * and are lost when the process ends. Some values are cached: the console URL, and the two
 * location strings built from the stored id and key. The store info carries a change flag that
 * setStoreInfo raises and getStoreInfo clears, so the order of those calls matters.
 */
package app.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Base64;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import app.core.BooleanFlags;
import app.core.DeviceUtils;
import app.core.OrderReminderMode;
import app.core.ReminderSound;
import app.core.RingtoneSound;

public abstract class AppPreferences {

    /**
     * The static fields from here on are in memory only. Values set through the setters that take
     * no Context are never written to preferences.
     */
    private static String deviceName = "";
    /**
     * Null until it is first read or set. After that it is served from memory, not from
     * preferences.
     */
    private static String baseConsoleUrl;
    private static String networkPrinterModel = "";
    private static String networkPrinterName = "";
    private static String printerAddress = "";
    private static String printerPort = "";
    /**
     * Cached "<id>:<key>" string. Null means not yet built, and setLocationId and setLocationKey
     * rely on that meaning.
     */
    private static String locationIdUrl;
    /**
     * Cached "<deviceName>/<id>" string, with the same null-means-unbuilt rule.
     */
    private static String locationKeyUrl;
    private static String orderDate = "";
    private static String networkPrinterAddress = "";
    private static long lastSyncTime;
    private static StoreInfo storeInfo;
    /**
     * Raised by setStoreInfo when a different object arrives, and cleared by getStoreInfo.
     */
    private static boolean storeInfoChanged;
    private static ArrayList printerList = new ArrayList();
    private static String menuCode = "";
    private static String deviceId = "";
    private static ArrayList orders = new ArrayList();
    public static String sessionToken = "";

    /**
     * Indexed by the stored CharEncoding value. The display name for an encoding sits at the same
     * index in encodingDisplayNames.
     */
    public static final String[] encodingNames = new String[] { "UTF-8", "GBK" };
    public static final String[] encodingDisplayNames = new String[] { "Default", "Simplified Chinese"};
    /**
     * Parallel to printerPins: the pin at an index belongs to the printer name at the same index,
     * so the two lists must change together.
     */
    public static ArrayList printerNames = new ArrayList<>(Arrays.asList("DP-RP801-2", "Pos Printer","DP-RP801", "AP80B", "KP80B"));
    public static ArrayList printerPins = new ArrayList<>(Arrays.asList("0000", "1234", "0000", "0000", "0000"));

    /**
     * Every persisted setting goes through this one private file, so a key used here is shared by
     * every call that uses the same name.
     */
    private static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences(
                "AlbetixPrefsFile",
                Context.MODE_PRIVATE);
    }

    public static String getNetworkPrinterAddress(){
        return networkPrinterAddress;
    }
    public static String getPrinterAddress(){
        return printerAddress;
    }
    public static Boolean getHasNetworkPrinter(Context context)
    {
        return getPrefs(context).getBoolean("HasNetworkPrinter", BooleanFlags.defaultHasNetworkPrinter);
    }

    public static void setAddReceiptPadding(Context context, Boolean value){
        SharedPreferences prefs = getPrefs(context);
        // apply writes to disk in the background. A read through getPrefs in the same process sees
        // the new value at once.
        prefs.edit().putBoolean("AddReceiptPadding", value).apply();
    }
    public static void setAddReceiptPaddingAmount(Context context, int value){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("AddReceiptPaddingAmount", value).apply();
    }

    public static void setDeviceName(String deviceName){
        AppPreferences.deviceName = deviceName;
    }
    public static void setBaseConsoleUrl(Context context, String url){
        // The cache is updated as well as the stored value, because getBaseConsoleUrl returns the
        // cache once it is non-null.
        AppPreferences.baseConsoleUrl = url;
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString("BaseConsoleURL", url).apply();
    }
    public static void setBoldReceiptText(Context context, Boolean value){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("BoldReceiptText", value).apply();
    }

    public static void setBoldReceiptTextType(Context context, int boldReceiptTextTypeIndex){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("BoldReceiptTextType", boldReceiptTextTypeIndex).apply();
    }

    public static void setCharEncoding(Context context, int value){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("CharEncoding", value).apply();
    }
    public static void setOrderDate(String orderDate){
        AppPreferences.orderDate = orderDate;
    }
    public static void setPrinterList(ArrayList printerList){
        AppPreferences.printerList = printerList;
    }

    public static void setDoubleReceiptTextSizeNew(Context context, Boolean value){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("DoubleReceiptTextSizeNew", value).apply();
    }
    public static void setDoubleReceiptTextSizeType(Context context, int doubleReceiptTextSizeTypeIndex){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("DoubleReceiptTextSizeType", doubleReceiptTextSizeTypeIndex).apply();
    }
    public static void setExpandOrderAcknowledge(Context context, Boolean value){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("ExpandOrderAcknowledge", value).apply();
    }
    public static void setHasNetworkPrinter(Context context, Boolean val){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("HasNetworkPrinter", val).apply();
    }
    public static void setLastSyncTime(long value){
        lastSyncTime = value;
    }
    public static void setStoreInfo(StoreInfo value){
        // Compares references, so a new object with equal contents still counts as a change.
        if(value != storeInfo) {
            storeInfo = value;
            storeInfoChanged = true;
        }
    }
    public static void setMenuCode(String value){
        menuCode = value;
    }
    /**
     * The cached "<id>:<key>" and "<deviceName>/<id>" strings are only rebuilt when they were
     * already built. Otherwise getLocationIdUrl and getLocationKeyUrl build them lazily from the
     * stored values.
     */
    public static void setLocationId(Context context, String value){
        // Rebuilt with the stored key, read before this method writes the new id.
        if(locationIdUrl != null){
            locationIdUrl = value + ":" + AppPreferences.getLocationKey(context);
        }
        if(locationKeyUrl != null){
            locationKeyUrl = AppPreferences.getDeviceName() + "/" + value;
        }
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString("LocationID", value).apply();
    }
    public static void setLocationKey(Context context, String value){
        // Reads the stored id first. The key is stored only after the cached strings are rebuilt.
        String id = AppPreferences.getLocationId(context);
        if(locationIdUrl != null){
            locationIdUrl = id + ":" + value;
        }
        if(locationKeyUrl != null){
            locationKeyUrl = AppPreferences.getDeviceName() + "/" + id;
        }
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putString("LocationKey", value).apply();
    }
    public static void setNetworkPrinterModel(String value){
        AppPreferences.networkPrinterModel = value;
    }
    public static void setNetworkPrinterName(String value){
        AppPreferences.networkPrinterName = value;
    }
    public static void setNetworkPrinterAddress(String value){
        AppPreferences.networkPrinterAddress = value;
    }
    public static void setPrinterAddress(String value){
        AppPreferences.printerAddress = value;
    }
    public static void setPrinterAutoPrintReceipt(Context context, Boolean value){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("PrinterAutoPrintReceipt", value).apply();
    }
    public static Boolean getAddReceiptPadding(Context context){
        return getPrefs(context).getBoolean("AddReceiptPadding", BooleanFlags.defaultAddReceiptPadding);
    }
    public static void setPrinterCutReceipt(Context context, Boolean value){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("PrinterCutReceipt", value).apply();
    }
    public static int getAddReceiptPaddingAmount(Context context){
        return getPrefs(context).getInt("AddReceiptPaddingAmount", 12);
    }
    public static void setPrinterPort(String value){
        AppPreferences.printerPort = value;
    }

    public static String getDeviceName(){
        return deviceName;
    }

    public static void setAdvancedOrderPopupSound(Context context, int soundIndex){
        // Stores the index of the entry fromIndex returns, not the raw argument, so the value
        // saved is always one the enum produced.
        ReminderSound sound = ReminderSound.fromIndex(soundIndex);
        SharedPreferences prefs = getPrefs(context);
        prefs.edit()
                .putInt("AdvancedOrderPopupSound", sound.index)
                .apply();
    }

    public static int getAdvancedOrderPopupSound(Context context){
        SharedPreferences prefs = getPrefs(context);
        // Defaults to sound index 5 when nothing is stored. The curbside sound defaults to 6.
        return prefs.getInt("AdvancedOrderPopupSound", 5);
    }

    public static String getBaseConsoleUrl(Context context){
        if(baseConsoleUrl == null) {
            baseConsoleUrl = getPrefs(context).getString("BaseConsoleURL", "https://api.ordering.example");
        }
        return baseConsoleUrl;
    }

    public static void setAdvancedOrderReminderType(Context context, int reminderTypeIndex){
        // The same round trip as the sound setters: the mode's own index is stored, not
        // reminderTypeIndex.
        OrderReminderMode reminderModeEntry = OrderReminderMode.fromIndex(reminderTypeIndex);
        SharedPreferences prefs = getPrefs(context);
        prefs.edit()
                .putInt("AdvancedOrderReminderType", reminderModeEntry.index)
                .apply();
    }

    public static int getAdvancedOrderReminderType(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("AdvancedOrderReminderType", 0);
    }

    public static Boolean getBoldReceiptText(Context context){
        return getPrefs(context).getBoolean("BoldReceiptText", BooleanFlags.defaultBoldReceiptText);
    }

    public static int getBoldReceiptTextType(Context context){
        return getPrefs(context).getInt("BoldReceiptTextType", 0);
    }

    public static void setCurbsidePopupSound(Context context, int soundIndex){
        ReminderSound sound = ReminderSound.fromIndex(soundIndex);
        SharedPreferences prefs = getPrefs(context);
        prefs.edit()
                .putInt("CurbsidePopupSound", sound.index)
                .apply();
    }

    public static int getCurbsidePopupSound(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("CurbsidePopupSound", 6);
    }

    public static void setNotificationSound(Context context, int soundIndex){
        RingtoneSound sound = RingtoneSound.fromIndex(soundIndex);
        SharedPreferences prefs = getPrefs(context);
        prefs.edit()
                .putInt("NotificationSound", sound.index)
                .apply();
    }

    public static int getNotificationSound(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("NotificationSound", 0);
    }

    /**
     * Returns the stored character encoding index, or 0 if none is set.
     */
    public static int getCharEncoding(Context context){
        return getPrefs(context).getInt("CharEncoding", 0);
    }
    public static String getCharEncodingName(Context context){
        // The stored index selects the Java charset name. For example, 0 gives "UTF-8" and 1 gives
        // "GBK".
        return encodingNames[getCharEncoding(context)];
    }
    public static Boolean getExpandOrderAcknowledge(Context context){
        return getPrefs(context).getBoolean("ExpandOrderAcknowledge", BooleanFlags.defaultExpandOrderAcknowledge);
    }
    public static String getNetworkPrinterName(){
        return networkPrinterName;
    }
    public static String getNetworkPrinterModel(){
        return networkPrinterModel;
    }
    public static String getOrderDate(){
        return orderDate;
    }
    public static Boolean getPrinterAutoPrintReceipt(Context context){
        return getPrefs(context).getBoolean("PrinterAutoPrintReceipt", BooleanFlags.defaultPrinterAutoPrintReceipt);
    }
    public static Boolean getPrinterCutReceipt(Context context){
        return getPrefs(context).getBoolean("PrinterCutReceipt", BooleanFlags.defaultPrinterCutReceipt);
    }
    public static String getPrinterPort(){
        return printerPort;
    }
    public static ArrayList getPrinterList(){
        return printerList;
    }
    public static Boolean isCharEncodingSet(Context context){
        // Index 0 is both the default and a real choice, so choosing it explicitly still reads as
        // not set.
        return getCharEncoding(context) >= 1;
    }
    public static Boolean getDoubleReceiptTextSizeNew(Context context){
        return getPrefs(context).getBoolean("DoubleReceiptTextSizeNew", BooleanFlags.defaultDoubleReceiptTextSizeNew);
    }
    /**
     * Parses the input as JSON. A parse failure is reported to Sentry and the method returns false
     * without changing anything. The whole JSON text is kept as the menu code, so sending the same
     * text again returns false and keeps the current StoreInfo. Different text replaces the menu
     * code, builds a new StoreInfo, raises the change flag and returns true.
     */
    public static Boolean parseStoreInfo(String input){
        JSONObject store = null;
        try {
            store = new JSONObject(input);
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        if(store != null) {
            if(AppPreferences.getMenuCode().equals("") ||
                    !AppPreferences.getMenuCode().equals(input)) {
                AppPreferences.setMenuCode(input);
                AppPreferences.setStoreInfo(StoreInfo.fromJson(store));
                return true;
            }
        }
        return false;
    }
    public static int getDoubleReceiptTextSizeType(Context context){
        // Defaults to type 1, while the bold text type defaults to 0.
        return getPrefs(context).getInt("DoubleReceiptTextSizeType", 1);
    }
    /**
     * Built once as "<deviceName>/<locationId>". A device name set later changes it only through
     * setLocationId or setLocationKey.
     */
    public static String getLocationKeyUrl(Context context){
        // Uses the device name current at the first call. Later device name changes have no effect
        // until setLocationId or setLocationKey rebuilds the string.
        if(locationKeyUrl == null) {
            locationKeyUrl = AppPreferences.getDeviceName() + "/" + AppPreferences.getLocationId(context);
        }
        return locationKeyUrl;
    }
    public static String getLocationIdUrl(Context context){
        // Built from the stored id and key on first use. With nothing stored, it is just ":".
        if(locationIdUrl == null) {
            locationIdUrl = AppPreferences.getLocationId(context) + ":" + AppPreferences.getLocationKey(context);
        }
        return locationIdUrl;
    }
    public static Boolean isBluetoothPrinterAvailable(Context context) {
        boolean value = false;
        // When the Bluetooth permission check fails, the adapter is never queried and the result
        // is false.
        if (DeviceUtils.checkBluetoothPermissions(null, context)) {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // True only when an adapter exists and it reports at least one bonded device. The
            // device type is not checked.
            if (mBluetoothAdapter != null && mBluetoothAdapter.getBondedDevices() != null &&
                    mBluetoothAdapter.getBondedDevices().size() > 0) {
                value = true;
            }
        }
        return value;
    }
    public static Boolean hasNetworkPrinterOrBluetooth(Context context){
        boolean value = isBluetoothPrinterAvailable(context);
        // The stored network printer flag is read only when no bonded Bluetooth device was found.
        if(!value){
            value = getHasNetworkPrinter(context);
        }
        return value;
    }

    public static long getLastSyncTime() {
        return lastSyncTime;
    }

    public static StoreInfo getStoreInfo(){
        // Reading clears the change flag, so a caller must call hasStoreInfoChanged before
        // getStoreInfo. In the other order, the flag is always false.
        storeInfoChanged = false;
        return storeInfo;
    }

    public static boolean hasStoreInfoChanged() {
        return storeInfoChanged;
    }

    public static String getMenuCode(){
        return menuCode;
    }

    public static String getLocationId(Context context) {
        return getPrefs(context).getString("LocationID", "");
    }

    public static String getLocationKey(Context context){
        return getPrefs(context).getString("LocationKey", "");
    }

    /**
     * The push registration id; empty until registration succeeds.
     */
    public static String getDeviceId(){
        return deviceId;
    }

    public static void setDeviceId(String value){
        deviceId = value;
    }

    /**
     * The orders last fetched from /App/Orders.
     */
    public static ArrayList getOrders(){
        return orders;
    }

    public static void setOrders(ArrayList value){
        orders = value;
    }

    /**
     * Basic authentication with the "<id>:<key>" string of getLocationIdUrl.
     */
    public static String getAuthorizationHeader(Context context){
        // Encodes the cached "<id>:<key>" string with the default charset. NO_WRAP keeps the
        // result on one line, as an HTTP header value needs.
        return "Basic " + Base64.encodeToString(getLocationIdUrl(context).getBytes(), Base64.NO_WRAP);
    }

    /**
     * The installed versionName, or null if the package lookup fails.
     */
    public static String getAppVersion(Context context){
        try {
            // Flags 0 ask only for the basic package info, which includes versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Sentry.captureException(e);
            return null;
        }
    }
}
