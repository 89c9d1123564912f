package random;

import platform.Platforms;
import support.ConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {
   private static final RandomSource defaultSource;
   public static final RandomSource.DefaultRandom DEFAULT;

   static {
      RandomSource.DefaultRandom instance = new RandomSource.DefaultRandom((ConstructorMarker)null);
      DEFAULT = instance;
      defaultSource = Platforms.implementation.defaultRandom();
   }

   public static final RandomSource getDefault() {
      return defaultSource;
   }

   public abstract int nextInt();

   public static final class DefaultRandom extends RandomSource implements Serializable {
      private DefaultRandom() {
      }

      public DefaultRandom(ConstructorMarker marker) {
         this();
      }

      @Override
      public int nextInt() {
         return RandomSource.getDefault().nextInt();
      }
   }
}
