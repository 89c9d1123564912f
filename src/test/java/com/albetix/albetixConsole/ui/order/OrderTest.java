/*
 * Order.parseOrders keeps an entry whose dates cannot be parsed instead of dropping it. Fields
 * that are absent fall back to an order id of -1 and to null dates, and input that is not JSON
 * yields an empty list instead of an exception.
 */
package com.albetix.albetixConsole.ui.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    @Test
    public void parseOrdersKeepsAnOrderWithAMalformedDate() {
        // The second entry has no Id and holds only unparseable dates.
        List orders = Order.parseOrders("{\"Orders\":["
                + "{\"Id\":7,\"Acknowledged\":true,\"Total\":12.5,\"LocationOrderDate\":\"12/16/25 6:05PM\"},"
                + "{\"LocationOrderDate\":\"yesterday\",\"LocationFulfillDate\":\"soon\"}]}");

        assertEquals(2, orders.size());
        Order first = (Order) orders.get(0);
        assertEquals(7, first.orderId);
        assertTrue(first.acknowledged);
        assertEquals(12.5, first.total, 0);
        assertNotNull(first.locationOrderDate);
        Order second = (Order) orders.get(1);
        // A missing Id becomes -1, not 0.
        assertEquals(-1, second.orderId);
        assertNull(second.locationOrderDate);
        assertNull(second.locationFulfillDate);
        assertTrue(Order.parseOrders("not json").isEmpty());
    }
}
