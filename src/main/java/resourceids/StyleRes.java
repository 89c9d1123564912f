/*
 * Exposes one int constant, style1, which the static initializer sets once.
 */
package resourceids;

public abstract class StyleRes {
   public static final int style1;

   static {
      style1 = 2131820827;
   }
}
