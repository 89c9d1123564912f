/*
 * Exposes one theme resource id as a constant set in a static block.
 */
package app.res.theme;

public abstract class ThemeRes {
    // Raw resource id.
    public static final int themeId;

    static {
        themeId = 2131821678;
    }
}
