/*
 * Builds a StoreInfo from a store JSON object, one field per key. A key that is missing or JSON
 * null gets a default: -1 for ints, an empty string for strings and false for flags. Any
 * exception, such as a value of the wrong type, is reported to Sentry. Fields set before the
 * failure keep their values, and the rest stay at their Java defaults.
 */
package app.settings;

import io.sentry.Sentry;

import org.json.JSONObject;

public class StoreInfo {
    public int id;
    public String name;
    public String domain;
    public String phone;
    public String address;
    public Boolean acceptsCarryoutOrders;
    public Boolean acceptsCarryoutOrdersNow;
    public int carryoutMinWait;
    public int carryoutMaxWait;
    public Boolean acceptsDeliveryOrders;
    public Boolean acceptsDeliveryOrdersNow;
    public int deliveryMinWait;
    public int deliveryMaxWait;
    /**
     * The only field given an initial value, so it stays false even if parsing stops before its
     * key is read.
     */
    public Boolean usesPlatformDelivery = false;
    public String managerPin;
    public Boolean showCurbsidePickup;

    public static StoreInfo fromJson(JSONObject json) {
        StoreInfo info = new StoreInfo();
        try {
            // isNull is true both for an absent key and for JSON null, so both cases take the
            // fallback.
            info.id = !json.isNull("Id") ? json.getInt("Id") : -1;
            info.name = !json.isNull("Name") ? json.getString("Name") : "";
            info.domain = !json.isNull("Domain") ? json.getString("Domain") : "";
            info.phone = !json.isNull("Phone") ? json.getString("Phone") : "";
            info.address = !json.isNull("Address") ? json.getString("Address") : "";
            // The && short-circuits, so getBoolean runs only when a value is present. A missing
            // value gives false, not an exception.
            info.acceptsCarryoutOrders = !json.isNull("IsAcceptingCarryOutOrders") && json.getBoolean("IsAcceptingCarryOutOrders");
            info.acceptsCarryoutOrdersNow = !json.isNull("IsAcceptingCarryOutOrdersNow") && json.getBoolean("IsAcceptingCarryOutOrdersNow");
            // For example, "CurrentCarryoutMinWait": null gives -1, while 15 gives 15.
            info.carryoutMinWait = !json.isNull("CurrentCarryoutMinWait") ? json.getInt("CurrentCarryoutMinWait") : -1;
            info.carryoutMaxWait = !json.isNull("CurrentCarryoutMaxWait") ? json.getInt("CurrentCarryoutMaxWait") : -1;
            info.acceptsDeliveryOrders = !json.isNull("IsAcceptingDeliveryOrders") && json.getBoolean("IsAcceptingDeliveryOrders");
            info.acceptsDeliveryOrdersNow = !json.isNull("IsAcceptingDeliveryOrdersNow") && json.getBoolean("IsAcceptingDeliveryOrdersNow");
            info.deliveryMinWait = !json.isNull("CurrentDeliveryMinWait") ? json.getInt("CurrentDeliveryMinWait") : -1;
            info.deliveryMaxWait = !json.isNull("CurrentDeliveryMaxWait") ? json.getInt("CurrentDeliveryMaxWait") : -1;
            info.usesPlatformDelivery = !json.isNull("IsUsingAlbetixDelivery") && json.getBoolean("IsUsingAlbetixDelivery");
            info.managerPin = !json.isNull("ManagerPIN") ? json.getString("ManagerPIN") : "";
            info.showCurbsidePickup = !json.isNull("ShowCurbsidePickup") && json.getBoolean("ShowCurbsidePickup");
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        return info;
    }
}
