/*
 * Wraps Android debug logging and checks whether a string is a plain dotted IPv4 address.
 */
package logging;

import android.util.Log;

/**
 * Debug logging and the IPv4 address check that the interface filters use.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * True only for a dotted quad such as 192.168.0.1, each part 0 to 255.
     */
    public static boolean isIpv4Address(String text) {
        // The limit of -1 keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
        // rejected; a null text throws NullPointerException.
        String[] parts = text.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            // The regex runs first, so parseInt never sees a non-digit or an overflow. "256" fails
            // the range check, while "01" passes.
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
