/*
 * Holds order data parsed from a server JSON response, plus the per-row group state the order list
 * shows. parseOrders walks the Orders array and copies each known key into a new Order, using a
 * default when the key is absent or null. It parses the date fields with one formatter shared
 * through parseDate. Parse failures are reported to Sentry rather than thrown, so the caller gets
 * a list back, possibly empty or partial.
 */
package com.albetix.albetixConsole.ui.order;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A plain mutable record with public fields. The defaults here hold for an Order built directly,
 * while parseOrders uses -1 for a missing Id or DeliveryProvider.
 */
public class Order {
    public int orderId = 0;
    public String orderType = "";
    public String paymentType = "";
    public Boolean advanced = false;
    public String waitText = "";
    public String chargeText = "";
    public Date locationOrderDate;
    public Date locationFulfillDate;
    public Boolean acknowledged = false;
    public Boolean complete = false;
    public double discount = 0F;
    public Boolean canAdjust = false;
    public Boolean canRefund = false;
    public Boolean canUnvoid = false;
    public Boolean canVoid = false;
    public Boolean voided = false;
    public double refundAmount = 0F;
    public double tip = 0F;
    public double totalIncrease = 0;
    public double total = 0F;
    public String contactName = "";
    public String deliveryAddress = "";
    public String orderDetails = "";
    public String orderDetailsHtml = "";
    public long orderTicks = 0;
    public Boolean pointManual = false;
    public double latitude = 0;
    public double longitude = 0;
    public Boolean thumbsUp = false;
    public Boolean thumbsDown = false;
    public Boolean supportContacted = false;
    public String deliveryTrackingLink = "";
    public int deliveryProvider = 0;
    public String deliveryInstructions = "";
    public Boolean curbsidePickup = false;
    public String curbsideDetails = "";
    public String curbsideParkingSlot = "";
    public Date curbsideArrivalTime;
    public Date curbsideDropoffTime;

    /**
     * State for one header row. The adapter reads title, acknowledged, showDates, thumbsDown and
     * the two dates, and the list view and adapter set acknowledged to true once the order is
     * acknowledged. order is the detail shown as the group's single child.
     */
    public static class OrderGroup {
        public String title = "";
        public int orderId = 0;
        public Boolean acknowledged = false;
        public Boolean showDates = false;
        public Boolean pending = false;
        public Boolean thumbsDown = false;
        public Order order;
        public Date orderDate;
        public Date referenceDate;
    }

    /**
     * Returns a raw list of Order objects. The response must not be null, because equals runs
     * before the try; an empty string returns an empty list without any parsing.
     */
    public static ArrayList parseOrders(String response) {

        // The pattern expects month, day and two-digit year, an hour without a leading zero,
        // minutes, and an AM/PM marker with no space before it; Locale.US fixes the AM/PM text.
        // The formatter is local to this call because SimpleDateFormat keeps state while it
        // parses.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy h:mma", Locale.US);

        ArrayList orders = new ArrayList();

        if (!response.equals("")) {
            // Any exception, such as malformed JSON or a value of the wrong type, ends the loop
            // and is reported. Orders already added stay in the returned list, e.g. a bad third
            // entry still leaves the first two.
            try {
                JSONObject reader = new JSONObject(response);

                JSONArray arr;

                // A missing or null Orders key yields an empty list.
                if (!reader.isNull("Orders")) {
                    arr = reader.getJSONArray("Orders");

                    int ordersLength = arr.length();

                    for (int i = 0; i < ordersLength; i++) {
                        JSONObject jsonOrder = arr.getJSONObject(i);

                        Order order = new Order();

                        // isNull is true both for an absent key and for JSON null. Missing numbers
                        // default to 0 (Id to -1), strings to an empty string, and booleans to
                        // false because && skips getBoolean.
                        order.orderId = !jsonOrder.isNull("Id") ? jsonOrder.getInt("Id") : -1;
                        order.orderType = !jsonOrder.isNull("OrderType") ? jsonOrder.getString("OrderType") : "";
                        order.paymentType = !jsonOrder.isNull("PaymentType") ? jsonOrder.getString("PaymentType") : "";
                        order.advanced = !jsonOrder.isNull("IsAdvanced") && jsonOrder.getBoolean("IsAdvanced");
                        order.waitText = !jsonOrder.isNull("WaitText") ? jsonOrder.getString("WaitText") : "";
                        order.chargeText = !jsonOrder.isNull("ChargeText") ? jsonOrder.getString("ChargeText") : "";
                        order.acknowledged = !jsonOrder.isNull("Acknowledged") && jsonOrder.getBoolean("Acknowledged");
                        order.complete = !jsonOrder.isNull("IsComplete") && jsonOrder.getBoolean("IsComplete");
                        order.discount = !jsonOrder.isNull("Discount") ? jsonOrder.getDouble("Discount") : 0;
                        order.canAdjust = !jsonOrder.isNull("CanAdjust") && jsonOrder.getBoolean("CanAdjust");
                        order.canRefund = !jsonOrder.isNull("CanRefund") && jsonOrder.getBoolean("CanRefund");
                        order.canUnvoid = !jsonOrder.isNull("CanUnvoid") && jsonOrder.getBoolean("CanUnvoid");
                        order.canVoid = !jsonOrder.isNull("CanVoid") && jsonOrder.getBoolean("CanVoid");
                        order.voided = !jsonOrder.isNull("IsVoided") && jsonOrder.getBoolean("IsVoided");
                        order.refundAmount = !jsonOrder.isNull("RefundAmount") ? jsonOrder.getDouble("RefundAmount") : 0;
                        order.tip = !jsonOrder.isNull("Tip") ? jsonOrder.getDouble("Tip") : 0;
                        order.totalIncrease = !jsonOrder.isNull("TotalIncrease") ? jsonOrder.getDouble("TotalIncrease") : 0;
                        order.total = !jsonOrder.isNull("Total") ? jsonOrder.getDouble("Total") : 0;
                        order.contactName = !jsonOrder.isNull("ContactName") ? jsonOrder.getString("ContactName") : "";
                        order.deliveryAddress = !jsonOrder.isNull("DeliveryAddress") ? jsonOrder.getString("DeliveryAddress") : "";
                        order.orderDetails = !jsonOrder.isNull("OrderDetails") ? jsonOrder.getString("OrderDetails") : "";
                        order.orderDetailsHtml = !jsonOrder.isNull("OrderDetailsHtml") ? jsonOrder.getString("OrderDetailsHtml") : "";
                        order.orderTicks = !jsonOrder.isNull("OrderTicks") ? jsonOrder.getLong("OrderTicks") : 0;
                        order.pointManual = !jsonOrder.isNull("IsPointManual") && jsonOrder.getBoolean("IsPointManual");
                        order.latitude = !jsonOrder.isNull("Latitude") ? jsonOrder.getDouble("Latitude") : 0;
                        order.longitude = !jsonOrder.isNull("Longitude") ? jsonOrder.getDouble("Longitude") : 0;
                        order.thumbsUp = !jsonOrder.isNull("ThumbsUp") && jsonOrder.getBoolean("ThumbsUp");
                        order.thumbsDown = !jsonOrder.isNull("ThumbsDown") && jsonOrder.getBoolean("ThumbsDown");
                        order.supportContacted = !jsonOrder.isNull("SupportContacted") && jsonOrder.getBoolean("SupportContacted");
                        order.deliveryTrackingLink = !jsonOrder.isNull("DeliveryTrackingLink") ? jsonOrder.getString("DeliveryTrackingLink") : "";
                        order.deliveryProvider = !jsonOrder.isNull("DeliveryProvider") ? jsonOrder.getInt("DeliveryProvider") : -1;
                        order.deliveryInstructions = !jsonOrder.isNull("DeliveryInstructions") ? jsonOrder.getString("DeliveryInstructions") : "";
                        order.curbsidePickup = !jsonOrder.isNull("OptedForCurbsidePickup") && jsonOrder.getBoolean("OptedForCurbsidePickup");
                        order.curbsideDetails = !jsonOrder.isNull("CurbsideDetails") ? jsonOrder.getString("CurbsideDetails") : "";
                        order.curbsideParkingSlot = !jsonOrder.isNull("CurbsideParkingSlot") ? jsonOrder.getString("CurbsideParkingSlot") : "";

                        // Unlike parseDate, this step turns an absent LocationOrderDate into an
                        // empty string and parses it anyway. That parse fails, the failure is
                        // reported to Sentry, and the field is left null.
                        try {

                            String locationOrderDateString = !jsonOrder.isNull("LocationOrderDate") ? jsonOrder.getString("LocationOrderDate") : "";
                            order.locationOrderDate = sdf.parse(locationOrderDateString);
                        } catch (Exception e) {
                            Sentry.captureException(e);
                            order.locationOrderDate = null;
                        }

                        // parseDate returns null for an absent key without reporting anything.
                        order.locationFulfillDate = parseDate(sdf, jsonOrder, "LocationFulfillDate");

                        order.curbsideArrivalTime = parseDate(sdf, jsonOrder, "CurbsideArrivalTime");
                        order.curbsideDropoffTime = parseDate(sdf, jsonOrder, "CurbsideDropoffTime");

                        orders.add(order);
                    }
                }

            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }

        return orders;
    }

    /**
     * Returns the parsed date, or null when the key is absent or null or its text does not match
     * the pattern. Only parse and type failures are sent to Sentry.
     */
    private static Date parseDate(SimpleDateFormat sdf, JSONObject jsonOrder, String key) {

        Date returnValue = null;

        try {
            if (!jsonOrder.isNull(key)) {
                returnValue = sdf.parse(jsonOrder.getString(key));
            }
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        return returnValue;
    }
}
