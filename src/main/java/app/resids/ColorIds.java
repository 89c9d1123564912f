/*
 * One fixed int color ID in an abstract holder, read statically.
 */
package app.resids;

public abstract class ColorIds {
    public static final int colorPrimary = 2131100364;
}
