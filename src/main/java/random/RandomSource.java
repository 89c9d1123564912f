/*
 * Defines an int random-number source whose process-wide default comes from the platform
 * implementation, while DEFAULT is a serializable DefaultRandom that forwards each nextInt call to
 * that default.
 */
package random;

import platform.Platforms;
import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

public abstract class RandomSource {
   private static final RandomSource defaultSource;
   public static final RandomSource.DefaultRandom DEFAULT;

   static {
      // DEFAULT is built before defaultSource is set, which works because DefaultRandom reads
      // getDefault() only when nextInt runs.
      DEFAULT = new RandomSource.DefaultRandom(null);
      defaultSource = Platforms.implementation.defaultRandom();
   }

   public static final RandomSource getDefault() {
      return defaultSource;
   }

   public abstract int nextInt();

   public static final class DefaultRandom extends RandomSource implements Serializable {
      private DefaultRandom() {
      }

      public DefaultRandom(DefaultConstructorMarker marker) {
         this();
      }

      @Override
      public int nextInt() {
         return RandomSource.getDefault().nextInt();
      }
   }
}
