/*
 * Exposes three int constants, drawable1 to drawable3, which the static initializer sets once.
 */
package brasator;

public abstract class DrawableRes {
   public static final int drawable1;
   public static final int drawable2;
   public static final int drawable3;

   static {
      drawable1 = 2131165328;
      drawable2 = 2131165329;
      drawable3 = 2131165330;
   }
}
