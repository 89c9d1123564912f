/*
 * Exposes one int constant, dimen1, which the static initializer sets once.
 */
package resourceids;

public abstract class DimenRes {
   public static final int dimen1;

   static {
      dimen1 = 2131165266;
   }
}
