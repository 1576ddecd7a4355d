/*
 * Holds one resource id, set in a static initializer.
 */
package app.resources;

public abstract class LayoutIds {

    public static final int resourceId;

    static {
        resourceId = 2131689472;
    }
}
