/*
 * Mutable settings shared through static fields.
 */
package app.xml;

public class Settings {

    public static String label;

    public static int count;

    /**
     * Copied once at class load, when count is still 0.
     */
    public static int limit = count;

    public static int level = 2;

    public static String getLabel() {
        return label;
    }
}
