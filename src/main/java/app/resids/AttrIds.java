/*
 * Named fixed int attribute IDs in an abstract holder, read statically.
 */
package app.resids;

public abstract class AttrIds {
    public static final int attrSpacing = 2130968627;
    public static final int attrStyle = 2130969182;
    public static final int attrTheme = 2130969412;
}
