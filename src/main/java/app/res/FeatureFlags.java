/*
 * Holds one global on/off switch read by other code.
 */
package app.res;

public final class FeatureFlags {

    /**
     * Set by a method call, so it is not inlined into callers; evaluates to true.
     */
    public static final boolean enabled = Boolean.parseBoolean("true");
}
