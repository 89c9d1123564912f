/*
 * Exposes four int constants, color1 to color4, with consecutive values that the static
 * initializer sets once.
 */
package resourceids;

public abstract class ColorRes {
   public static final int color1;
   public static final int color2;
   public static final int color3;
   public static final int color4;

   static {
      color1 = 2131099689;
      color2 = 2131099690;
      color3 = 2131099691;
      color4 = 2131099692;
   }
}
