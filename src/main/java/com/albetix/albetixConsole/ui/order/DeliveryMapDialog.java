/*
 * Shows one order's delivery location in a web view inside a dialog, with a caption and a back
 * button that closes it. onCreate does all the work: it sets up the web view, loads either the
 * order's tracking link or a map search built from its coordinates, and builds the caption from
 * the order's manual-point flag and address. The dialog keeps the Context and Order it was built
 * with; the order is read only in onCreate, and the context is also used by the error callbacks.
 */
package com.albetix.albetixConsole.ui.order;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.albetix.albetixConsole.R;

import app.core.DeviceUtils;

class DeliveryMapDialog extends Dialog {

    private final Context context;
    private final Order order;

    DeliveryMapDialog(Context context, Order order) {
        super(context);
        this.context = context;
        this.order = order;
    }

    private void dismissDialog(View view) {
        dismiss();
    }

    /**
     * Picks the error callback by API level: below M the framework calls the four-argument
     * callback, and from M on it calls the request-based one. Both show the same reload toast.
     */
    private WebViewClient createWebViewClient() {

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return new WebViewClient() {
                @SuppressWarnings("deprecation")
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Toast.makeText(context, context.getString(R.string.please_reload_the_delivery_window), Toast.LENGTH_SHORT).show();
                }
            };
        } else {
            return new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    Toast.makeText(context, context.getString(R.string.please_reload_the_delivery_window), Toast.LENGTH_SHORT).show();
                }
            };
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.delivery_map);

        WebView mapView = findViewById(R.id.mapView);

        WebSettings webSettings = mapView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mapView.setWebViewClient(createWebViewClient());

        ProgressBar progressBar = findViewById(R.id.progressBar);

        mapView.setWebViewClient(DeviceUtils.createWebViewClient(progressBar));

        // The query is latitude and longitude joined by a comma, e.g. 40.5 and -73.25 give
        // query=40.5,-73.25; an order without parsed coordinates gives 0,0.
        String locationPos = order.latitude + "," + order.longitude;
        String sMapUrl = "https://www.google.com/maps/search/?api=1&query=" + locationPos;

        String sDeliveryTrackingLink = order.deliveryTrackingLink;

        // A non-empty tracking link takes priority over the coordinate map. The link must not be
        // null, because equals is called on it.
        if (!sDeliveryTrackingLink.equals("")) {
            mapView.loadUrl(order.deliveryTrackingLink);
        }
        else {
            mapView.loadUrl(sMapUrl);
        }

        Button backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(this::dismissDialog);

        String sCaptionText = "";

        // The modified-location notice ends with the space before the address.
        if (order.pointManual) {
            sCaptionText += context.getString(R.string.the_location_was_modified_by_the_user);
        }

        sCaptionText += order.deliveryAddress;

        TextView captionText = findViewById(R.id.captionText);
        captionText.setText(sCaptionText);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
