/*
 * Exposes one resource id as a constant set in a static block.
 */
package app.res.values;

public abstract class IntResHolder {
    // Raw resource id.
    public static final int resId;

    static {
        resId = 2131755053;
    }
}
