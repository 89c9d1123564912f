/*
 * OrderValidator remembers at most 1000 printed ids. Marking ids 1 to 1001 forgets id 1, the
 * oldest, and keeps ids 2 to 1001, which still count as printed.
 */
package receiptprinter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OrderValidatorTest {
    @Test
    public void theOldestOfMoreThanAThousandPrintedIdsIsForgotten() {
        for (int id = 1; id <= 1001; id++) {
            OrderValidator.markPrinted(id);
        }

        assertTrue(OrderValidator.isNotPrinted(1));
        assertFalse(OrderValidator.isNotPrinted(2));
        assertFalse(OrderValidator.isNotPrinted(1001));
    }
}
