/*
 * Covers how store info is read from JSON: missing keys fall back to defaults, and parseStoreInfo
 * reports a change only when the JSON differs from the last one it accepted.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {
    @Test
    public void storeInfoFallsBackForMissingValues() throws Exception {
        // Only Name, ManagerPIN and the delivery flag are given; the missing booleans read false,
        // the ints -1 and the strings empty.
        StoreInfo info = StoreInfo.fromJson(new JSONObject("{\"Name\":\"Kitchen\",\"ManagerPIN\":\"1234\",\"IsAcceptingDeliveryOrders\":true}"));

        assertEquals("Kitchen", info.name);
        assertEquals("1234", info.managerPin);
        assertTrue(info.acceptsDeliveryOrders);
        assertFalse(info.acceptsCarryoutOrders);
        assertEquals(-1, info.id);
        assertEquals(-1, info.carryoutMinWait);
        assertEquals("", info.phone);
    }

    @Test
    public void parseStoreInfoAcceptsOnlyChangedJson() {
        AppPreferences.setMenuCode("");

        assertTrue(AppPreferences.parseStoreInfo("{\"Name\":\"A\"}"));
        // hasStoreInfoChanged stays true until getStoreInfo is called, which resets it.
        assertTrue(AppPreferences.hasStoreInfoChanged());
        assertEquals("A", AppPreferences.getStoreInfo().name);
        assertFalse(AppPreferences.hasStoreInfoChanged());
        // Identical JSON and unparsable JSON both return false; B after the broken input still
        // counts as a change from A.
        assertFalse(AppPreferences.parseStoreInfo("{\"Name\":\"A\"}"));
        assertFalse(AppPreferences.parseStoreInfo("{broken"));
        assertTrue(AppPreferences.parseStoreInfo("{\"Name\":\"B\"}"));
        assertEquals("B", AppPreferences.getStoreInfo().name);
    }
}
