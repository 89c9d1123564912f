/*
 * Binds a list of Order.OrderGroup objects to an ExpandableListViewCustom. Each group row shows
 * the order's header, and exactly one child row holds the order's details and action buttons.
 * Button visibility follows the order's permission flags and its curbside arrival and dropoff
 * times, and is recomputed on every bind because rows are recycled. Actions take one of three
 * routes: a direct POST through RequestSender with "/" plus the order id as data, a broadcast
 * intent carrying the title, message, endpoint and parameters for an amount popup, or opening a
 * DeliveryMapDialog.
 */
package com.albetix.albetixConsole.ui.order;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import app.core.FontHelper;
import app.settings.AppPreferences;
import io.sentry.Sentry;

import java.util.Calendar;
import java.util.List;

public class OrderListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    /**
     * A raw list whose elements must be Order.OrderGroup, because getChild, getGroupId and
     * getGroupView cast them.
     */
    private List orders;

    public OrderListAdapter(Context context, List orders) {
        this.context = context;
        this.orders = orders;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Each group has one child, so childPosition is 0 here.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every group shows a single child: the detail panel for its order.
        return 1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the group's order, which can be null; in that case getChildView returns the view
        // without binding it.
        Order.OrderGroup orderGroup = (Order.OrderGroup) orders.get(groupPosition);
        return orderGroup.order;
    }

    private void requestDropoffComplete(Order order, View v) {

        // The order id becomes the path suffix, e.g. order 1234 posts "/1234" to
        // /App/DropOffComplete.
        String data = "/" + order.orderId;

        RequestSender.postRequest(context, "/App/DropOffComplete", data);
    }

    /**
     * The group is marked acknowledged locally before the server call, so later redraws keep the
     * button hidden. Any exception from expanding the group is reported to Sentry, and
     * the acknowledgement request is still sent.
     */
    private void acknowledgeOrder(Order.OrderGroup orderGroup, ExpandableListViewCustom ev, int groupPosition, View v) {

        // v is the acknowledge button this method is registered on, so the cast holds.
        Button btnAcknowledge = (Button) v;
        btnAcknowledge.setVisibility(GONE);

        // The same flag is what the tap listener in ExpandableListViewCustom checks, so tapping
        // the header afterwards does not post the acknowledgement again.
        orderGroup.acknowledged = true;

        try {
            // Expanding from code does not fire the list's group click listener, so the
            // acknowledge step in ExpandableListViewCustom does not run here.
            ev.expandGroup(groupPosition);
        } catch (Exception e) {
            Sentry.captureException(e);
        }

        String data = "/" + orderGroup.orderId;

        RequestSender.postRequest(context, "/App/AcknowledgeOrder", data);
    }

    /**
     * Broadcasts the popup request instead of showing a dialog itself. postRequest and urlParams
     * travel in the intent for the receiver, and the adapter takes no further part.
     */
    private void showAmountPopup(String title, String message, int orderId, String postRequest, String urlParams) {
        Intent intent = new Intent();
        intent.setAction("com.albetix.albetixConsole.BROADCAST_SHOW_AMOUNT_POPUP");
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POPUP_TITLE", title);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POPUP_MESSAGE", message);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_REQUEST", postRequest);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_ORDER_ID", orderId);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_URL_PARAMS", urlParams);

        context.sendBroadcast(intent);
    }

    /**
     * Same as showAmountPopup, plus the order's current tip as a double extra.
     */
    private void showTipPopup(String title, String message, int orderId, double tip, String postRequest, String urlParams) {
        Intent intent = new Intent();
        intent.setAction("com.albetix.albetixConsole.BROADCAST_SHOW_TIP_POPUP");
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POPUP_TITLE", title);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POPUP_MESSAGE", message);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_REQUEST", postRequest);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_ORDER_ID", orderId);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_ORDER_TIP", tip);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_URL_PARAMS", urlParams);

        context.sendBroadcast(intent);
    }

    /**
     * Unlike the amount and tip popups, this intent carries no URL parameters extra.
     */
    private void showVoidPopup(String title, String message, int orderId, String postRequest) {
        Intent intent = new Intent();
        intent.setAction("com.albetix.albetixConsole.BROADCAST_SHOW_VOID_POPUP");
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POPUP_TITLE", title);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POPUP_MESSAGE", message);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_REQUEST", postRequest);
        intent.putExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_ORDER_ID", orderId);

        context.sendBroadcast(intent);
    }

    private void requestReceipt(Order order, View v) {
        String data = "/" + order.orderId;
        RequestSender.postRequest(context, "/App/GetReceipt", data);
    }

    private void showDeliveryMap(Order order, View v) {
        DeliveryMapDialog deliveryMapDialog = new DeliveryMapDialog(context, order);
        deliveryMapDialog.show();
    }

    private void notifyCustomerArrived(Order order, View v) {
        String data = "/" + order.orderId;

        RequestSender.postRequest(context, "/App/CustomerArrived", data);
    }

    /**
     * Tip and total adjustments both post to /App/Adjust and differ only by isTip=true or
     * isTip=false in the URL parameters.
     */
    private void addTip(Order order, View v) {
        String title = context.getString(R.string.add_tip);
        String message = context.getString(R.string.enter_amount_for_tip);
        int orderId = order.orderId;
        double tip = order.tip;
        String postRequest = "/App/Adjust";
        String urlParams = "isTip=true";

        showTipPopup(title, message, orderId, tip, postRequest, urlParams);
    }

    private void addToTotal(Order order, View v) {
        String title = context.getString(R.string.add_to_total);
        String message = context.getString(R.string.enter_amount_to_add_to_total);
        int orderId = order.orderId;
        String postRequest = "/App/Adjust";
        String urlParams = "isTip=false";

        showAmountPopup(title, message, orderId, postRequest, urlParams);
    }

    /**
     * Credit and refund both send an empty parameter string, so only the endpoint tells them
     * apart.
     */
    private void issueCredit(Order order, View v) {
        String title = context.getString(R.string.issue_credit);
        String message = context.getString(R.string.enter_credit_amount);
        int orderId = order.orderId;
        String postRequest = "/App/IssueCredit";
        String urlParams = "";

        showAmountPopup(title, message, orderId, postRequest, urlParams);
    }

    private void refundOrder(Order order, View v) {
        String title = context.getString(R.string.refund_order);
        String message = context.getString(R.string.enter_refund_amount);
        int orderId = order.orderId;
        String postRequest = "/App/RefundOrder";
        String urlParams = "";

        showAmountPopup(title, message, orderId, postRequest, urlParams);
    }

    /**
     * Void and unvoid share the void popup and differ only in message and endpoint.
     */
    private void voidOrder(Order order, View v) {
        String title = context.getString(R.string.void_order);
        String message = context.getString(R.string.completely_void_order_and_refund_the_money);
        int orderId = order.orderId;
        String postRequest = "/App/VoidOrder";

        showVoidPopup(title, message, orderId, postRequest);
    }

    private void unvoidOrder(Order order, View v) {
        String title = context.getString(R.string.unvoid_order);
        String message = context.getString(R.string.completely_unvoid_order_and_charge_again);
        int orderId = order.orderId;
        String postRequest = "/App/UnvoidOrder";

        showVoidPopup(title, message, orderId, postRequest);
    }

    private void completeOrder(Order order, View v) {

        String data = "/" + order.orderId;
        RequestSender.postRequest(context, "/App/CompleteOrder", data);
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final Order order = (Order) getChild(groupPosition, childPosition);

        // A recycled view is reused only if it contains the notSatisfied view, which marks it as
        // an order_list_item row; any other view is replaced by a fresh inflation.
        if (convertView == null || convertView.findViewById(R.id.notSatisfied) == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.order_list_item, parent, false);
        }

        if (order != null && convertView != null) {

            TextView txtNotSatisfied = convertView.findViewById(R.id.notSatisfied);

            if (order.thumbsDown) {
                txtNotSatisfied.setVisibility(VISIBLE);

                // The icon glyph and the message are joined with one space, and the icon font is
                // applied to the whole text view.
                String content = String.format("%s %s", context.getResources().getString(R.string.fa_thumbsdown), context.getString(R.string.customer_left_negative_feedback));
                txtNotSatisfied.setText(content);

                Typeface tf = FontHelper.loadTypeface(context, "fonts/fontawesome-webfont.ttf");
                FontHelper.applyTypeface(txtNotSatisfied, tf);
            } else {
                txtNotSatisfied.setVisibility(GONE);
            }

            TextView curbsidePickup = convertView.findViewById(R.id.CurbsidePickupNote);
            String content = String.format("%s %s", context.getResources().getString(R.string.fa_curbside_pickup), context.getString(R.string.curbside_pickup));
            curbsidePickup.setText(content);
            Typeface tf = FontHelper.loadTypeface(context, "fonts/fontawesome-webfont.ttf");
            FontHelper.applyTypeface(curbsidePickup, tf);
            int visibility = GONE;

            // Shown only for curbside orders before arrival or after dropoff. No arrival time
            // shows it, an arrival without dropoff hides it, and both times set show it again.
            if (order.curbsidePickup && (order.curbsideArrivalTime == null || order.curbsideDropoffTime != null)) {
                visibility = VISIBLE;
            }
            curbsidePickup.setVisibility(visibility);

            TextView txtOrderDetails = convertView.findViewById(R.id.OrderDetails);

            // From API N on, the flag-taking fromHtml is used; older devices only have the
            // single-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                txtOrderDetails.setText(Html.fromHtml(order.orderDetailsHtml, Html.FROM_HTML_MODE_LEGACY));
            } else {
                txtOrderDetails.setText(Html.fromHtml(order.orderDetailsHtml));
            }

            Button printReceipt = convertView.findViewById(R.id.PrintReceiptBtn);
            // The null check skips receipt setup when the inflated row has no such button.
            // Otherwise the button shows only when a network or Bluetooth printer is set in
            // preferences.
            if (printReceipt != null) {
                printReceipt.setOnClickListener(v -> requestReceipt(order, v));

                visibility = GONE;
                if (AppPreferences.hasNetworkPrinterOrBluetooth(context)) {
                    visibility = VISIBLE;
                }
                printReceipt.setVisibility(visibility);
            }

            Button mapBtn = convertView.findViewById(R.id.mapBtn);
            // Listeners are set on every bind because a recycled row still holds listeners for the
            // order it showed before.
            mapBtn.setOnClickListener(v -> showDeliveryMap(order, v));

            // The label order matches what the dialog loads: a non-empty tracking link wins, then
            // a manually set point, then the plain map.
            if (!order.deliveryTrackingLink.equals("")) {
                mapBtn.setText(context.getString(R.string.doordash_delivery_status));
            } else if (order.pointManual) {
                mapBtn.setText(context.getString(R.string.delivery_map_custom));
            } else {
                mapBtn.setText(context.getString(R.string.delivery_map));
            }

            visibility = GONE;
            // Only an orderType exactly equal to "Delivery" shows the map button; the comparison
            // is case-sensitive.
            if (order.orderType.equals("Delivery")) {
                visibility = VISIBLE;
            }
            mapBtn.setVisibility(visibility);

            Button addTipBtn = convertView.findViewById(R.id.AddTipBtn);
            addTipBtn.setOnClickListener(v -> addTip(order, v));

            visibility = GONE;
            if (order.canAdjust) {
                visibility = VISIBLE;
            }
            addTipBtn.setVisibility(visibility);

            Button addTotalBtn = convertView.findViewById(R.id.AddTotalBtn);
            addTotalBtn.setOnClickListener(v -> addToTotal(order, v));

            // This reuses the canAdjust visibility, so add-to-total always appears together with
            // add-tip.
            addTotalBtn.setVisibility(visibility);

            Button issueCreditBtn = convertView.findViewById(R.id.IssueCreditBtn);
            issueCreditBtn.setOnClickListener(v -> issueCredit(order, v));

            // Refund, void and unvoid each follow their own server flag, so any combination of
            // them can show.
            Button refundBtn = convertView.findViewById(R.id.RefundBtn);
            refundBtn.setOnClickListener(v -> refundOrder(order, v));

            visibility = GONE;
            if (order.canRefund) {
                visibility = VISIBLE;
            }
            refundBtn.setVisibility(visibility);

            Button voidBtn = convertView.findViewById(R.id.VoidBtn);
            voidBtn.setOnClickListener(v -> voidOrder(order, v));

            visibility = GONE;
            if (order.canVoid) {
                visibility = VISIBLE;
            }
            voidBtn.setVisibility(visibility);

            Button unvoidBtn = convertView.findViewById(R.id.UnVoidBtn);
            unvoidBtn.setOnClickListener(v -> unvoidOrder(order, v));

            visibility = GONE;
            if (order.canUnvoid) {
                visibility = VISIBLE;
            }
            unvoidBtn.setVisibility(visibility);

            TextView markedCompleteWarning = convertView.findViewById(R.id.MarkedCompleteWarningNote);
            visibility = GONE;

            // Warns when the customer has arrived and no dropoff is recorded, yet the order is
            // already marked complete.
            if (order.curbsideArrivalTime != null && order.curbsideDropoffTime == null && order.complete) {
                visibility = VISIBLE;
            }

            markedCompleteWarning.setVisibility(visibility);

            Button orderCompleteBtn = convertView.findViewById(R.id.OrderCompleteBtn);
            orderCompleteBtn.setOnClickListener(v -> completeOrder(order, v));

            visibility = GONE;
            // The complete button is only for orders with neither curbside time set and not yet
            // complete. Once an arrival is recorded, the dropoff button below is shown instead.
            if (order.curbsideArrivalTime == null && order.curbsideDropoffTime == null && !order.complete) {
                visibility = VISIBLE;
            }

            orderCompleteBtn.setVisibility(visibility);

            Button dropoffCompleteBtn = convertView.findViewById(R.id.DropoffCompleteBtn);
            dropoffCompleteBtn.setOnClickListener(v -> requestDropoffComplete(order, v));

            visibility = GONE;
            // Visible whenever an arrival is recorded without a dropoff, whether or not the order
            // is complete.
            if (order.curbsideArrivalTime != null && order.curbsideDropoffTime == null) {
                visibility = VISIBLE;
            }

            dropoffCompleteBtn.setVisibility(visibility);

            Button customerArrivedBtn = convertView.findViewById(R.id.CustomerArrivedBtn);
            customerArrivedBtn.setOnClickListener(v -> notifyCustomerArrived(order, v));

            visibility = GONE;
            // All four conditions must hold: curbside opted in, no arrival, no dropoff and not
            // complete.
            if (order.curbsidePickup && order.curbsideArrivalTime == null && order.curbsideDropoffTime == null && !order.complete) {
                visibility = VISIBLE;
            }

            customerArrivedBtn.setVisibility(visibility);
        }

        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return orders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {

        return orders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        Order.OrderGroup orderGroup = (Order.OrderGroup) orders.get(groupPosition);
        // hasStableIds returns true on the strength of these ids, so each group in the list needs
        // a distinct orderId.
        return orderGroup.orderId;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        Order.OrderGroup orderGroup = (Order.OrderGroup) getGroup(groupPosition);

        // Same reuse test as getChildView, keyed on the header label.
        if (convertView == null || convertView.findViewById(R.id.lblListHeader) == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.order_list_group, parent, false);
        }

        if (orderGroup != null) {

            TextView lblListHeader = convertView.findViewById(R.id.lblListHeader);
            lblListHeader.setTypeface(null, Typeface.BOLD);
            lblListHeader.setText(orderGroup.title);

            Typeface tf = FontHelper.loadTypeface(context, "fonts/fontawesome-webfont.ttf");

            FontHelper.applyTypeface(lblListHeader, tf);

            // With showDates set, orderDate and referenceDate must both be non-null, because
            // Calendar.setTime reads them.
            if (orderGroup.showDates) {

                Calendar orderCal = Calendar.getInstance();
                orderCal.setTime(orderGroup.orderDate);

                int orderDay = orderCal.get(Calendar.DAY_OF_YEAR);

                Calendar referenceCal = Calendar.getInstance();
                referenceCal.setTime(orderGroup.referenceDate);

                int referenceDay = referenceCal.get(Calendar.DAY_OF_YEAR);

                // Only the day of the year is compared, not the year. Equal day numbers color the
                // header yellow, and any other pair gives orange (255, 140, 0).
                if (orderDay == referenceDay) {
                    lblListHeader.setTextColor(Color.YELLOW);
                } else {
                    lblListHeader.setTextColor(Color.argb(255, 255, 140, 0));
                }
            } else {
                lblListHeader.setTextColor(Color.WHITE);
            }

            // visibility starts as VISIBLE for the rating view and is reused below for the
            // acknowledge button.
            int visibility = VISIBLE;
            TextView txtRating = convertView.findViewById(R.id.rating);

            // The rating view shares the typeface loaded for the header, so the glyph renders in
            // the icon font.
            if (orderGroup.thumbsDown) {
                txtRating.setVisibility(visibility);
                String icon = context.getResources().getString(R.string.fa_thumbsdown);
                txtRating.setText(icon);
                txtRating.setTextColor(Color.parseColor("#CC0000"));

                FontHelper.applyTypeface(txtRating, tf);
            } else {
                txtRating.setVisibility(GONE);
            }

            // The adapter must be attached to an ExpandableListViewCustom, or this cast throws
            // ClassCastException.
            ExpandableListViewCustom expListView = (ExpandableListViewCustom) parent;

            Button btnAcknowledge = convertView.findViewById(R.id.AcknowledgeOrderBtn);
            // groupPosition is captured so the click expands the same group it acknowledges.
            btnAcknowledge.setOnClickListener(v -> acknowledgeOrder(orderGroup, expListView, groupPosition, v));

            visibility = GONE;
            if (!orderGroup.acknowledged) {
                visibility = VISIBLE;
            }

            btnAcknowledge.setVisibility(visibility);

            // Alternates row backgrounds by position, e.g. groups 0 and 2 get #191919 and group 1
            // gets #282828.
            if (groupPosition % 2 == 0) {
                convertView.setBackgroundColor(Color.parseColor("#191919"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#282828"));
            }
        }

        return convertView;
    }

    /**
     * Replaces the backing list, whose elements must again be Order.OrderGroup.
     */
    public void setOrders(List orders) {
        this.orders = orders;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
