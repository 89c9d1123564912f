/*
 * One fixed int string ID in an abstract holder, read statically.
 */
package app.resids;

public abstract class StringIds {
    public static final int stringOk = 2131755462;
}
