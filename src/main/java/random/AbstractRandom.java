/*
 * Adapts a java.util.Random, supplied by subclasses, to RandomSource's nextInt.
 */
package random;

import java.util.Random;

public abstract class AbstractRandom extends RandomSource {

   public abstract Random getRandom();

   @Override
   public int nextInt() {
      return this.getRandom().nextInt();
   }
}
