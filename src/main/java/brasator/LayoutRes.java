/*
 * Exposes one int constant, layout1, which the static initializer sets once.
 */
package brasator;

public abstract class LayoutRes {
   public static final int layout1;

   static {
      layout1 = 2130969488;
   }
}
