/*
 * Tests the gate in RequestSender.postRequest for restricted requests and the HTTP status text
 * table; the first test sets a manager PIN in static preferences and clears it at the end.
 */
package com.albetix.albetixConsole.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.HttpStatusMessages;
import app.settings.AppPreferences;
import app.settings.StoreInfo;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {
    @Test
    public void restrictedRequestIsRefusedWhileAManagerPinIsSet() {
        Application app = RuntimeEnvironment.getApplication();
        StoreInfo store = new StoreInfo();
        store.managerPin = "1234";
        AppPreferences.setStoreInfo(store);
        // With no location id or key set, even a restricted path produces no broadcast.
        RequestSender.postRequest(app, "/App/VoidOrder", "/5001");
        assertEquals(0, shadowOf(app).getBroadcastIntents().size());

        // Once a location id and key are set, posting goes on to the PIN check.
        AppPreferences.setLocationId(app, "1042");
        AppPreferences.setLocationKey(app, "K7QX2M9PLR4TWB8NZC3V");
        // VoidOrder is restricted while a PIN is set and becomes one RESTRICTED broadcast carrying
        // its path and parameters; CompleteOrder adds no broadcast, which the size of 1 confirms.
        RequestSender.postRequest(app, "/App/VoidOrder", "/5001");
        RequestSender.postRequest(app, "/App/CompleteOrder", "/5001");

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.albetix.albetixConsole.BROADCAST_POST_REQUEST_RESTRICTED", sent.get(0).getAction());
        assertEquals("/App/VoidOrder", sent.get(0).getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_POST_URI"));
        assertEquals("/5001", sent.get(0).getStringExtra("com.albetix.albetixConsole.BROADCAST_EXTRA_URL_PARAMS"));
        // Resets the shared store info so the PIN does not affect later tests in the same process.
        AppPreferences.setStoreInfo(null);
    }

    @Test
    public void statusMessagesNameEachCode() {
        assertEquals("Insufficient Storage", HttpStatusMessages.getMessage(507));
        assertEquals("Variant Also Negotiates", HttpStatusMessages.getMessage(506));
        // A code missing from the table, such as 418, returns null rather than a generic text.
        assertNull(HttpStatusMessages.getMessage(418));
    }
}
