/*
 * Three fixed int layout IDs kept in an abstract holder, read statically.
 */
package app.resids;

public abstract class LayoutIds {
    public static final int layoutOrderSummary = 2131492980;
    public static final int layoutManagerOptions = 2131492981;
    public static final int layoutDialogExtra = 2131492982;
}
