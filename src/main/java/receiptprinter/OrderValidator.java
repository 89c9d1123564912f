/*
 * Records receipt ids that have already been printed, shared across threads, so callers can skip
 * duplicates.
 */
package receiptprinter;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class OrderValidator {

    // Remembers the most recent 1000 printed ids; older ones are evicted first.
    private static final Map<Integer, Boolean> printedIds =
            Collections.synchronizedMap(new LinkedHashMap<Integer, Boolean>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry eldest) {
                    // Runs after each put: at 1001 entries the first-inserted id is dropped.
                    // Re-marking an id does not move it forward, because this map keeps insertion
                    // order.
                    return size() > 1000;
                }
            });

    public static void markPrinted(int id) {
        printedIds.put(id, Boolean.TRUE);
    }

    public static boolean isNotPrinted(int id) {
        return !printedIds.containsKey(id);
    }
}
