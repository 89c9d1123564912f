/*
 * An expandable list where tapping a group header can acknowledge that group's order: it marks the
 * group, hides the row's acknowledge button and posts the order id to the server, then lets normal
 * expansion go on.
 */
package com.albetix.albetixConsole.ui.order;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ExpandableListView;

import com.albetix.albetixConsole.R;
import com.albetix.albetixConsole.net.RequestSender;

import app.settings.AppPreferences;

public class ExpandableListViewCustom extends ExpandableListView {

    private final Context context;

    public ExpandableListViewCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Opening a group acknowledges its order when the preference allows it
        setOnGroupClickListener((parent, v, groupPosition, id) -> {

            if (AppPreferences.getExpandOrderAcknowledge(context)) {

                Order.OrderGroup orderGroup = (Order.OrderGroup) parent.getExpandableListAdapter().getGroup(groupPosition);

                // The flag lives on the group object the adapter also reads, so only the first tap
                // on a given order sends the request.
                if (!orderGroup.acknowledged) {
                    orderGroup.acknowledged = true;
                    Button btnAcknowledge = v.findViewById(R.id.AcknowledgeOrderBtn);
                    btnAcknowledge.setVisibility(GONE);

                    String data = "/" + orderGroup.orderId;

                    RequestSender.postRequest(context, "/App/AcknowledgeOrder", data);
                }
            }

            // Returning false leaves the tap unconsumed, so the list still expands or collapses
            // the group.
            return false;
        });
    }
}
