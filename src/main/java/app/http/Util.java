package app.http;

import java.util.regex.Pattern;

/** HTTP helpers. */
public final class Util {
    /**
     * Anything containing a colon counts as IPv6, and any run of digits and dots as IPv4.
     */
    private static final Pattern IP_ADDRESS = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private Util() {
    }

    /** Whether host is an IPv4 or IPv6 literal, by its form only (no DNS lookup). */
    public static boolean isIpAddress(String host) {
        return IP_ADDRESS.matcher(host).matches();
    }
}
