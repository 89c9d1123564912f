/*
 * The shared instance hands out a new RandomProvider on each defaultRandom call.
 */
package platform;

import random.RandomProvider;
import random.RandomSource;

public class Platforms {
   public static final Platforms implementation = new Platforms();

   public RandomSource defaultRandom() {
      return new RandomProvider();
   }
}
