/*
 * One fixed int view ID in an abstract holder, read statically.
 */
package app.resids;

public abstract class ViewIds {
    public static final int viewMainText = 2131361860;
}
