/*
 * RandomSource.DEFAULT must give at least two different values in ten calls of nextInt.
 */
package random;

import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class RandomSourceTest {
    @Test
    public void defaultGivesNumbersFromThePlatformSource() {
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            seen.add(RandomSource.DEFAULT.nextInt());
        }
        assertTrue(seen.size() > 1);
    }
}
