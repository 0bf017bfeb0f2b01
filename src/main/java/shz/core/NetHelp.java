/*
 * Converts dotted IPv4 text to an unsigned 32-bit value held in a long, and back again.
 */
package shz.core;

public final class NetHelp {

    private NetHelp() {
        throw new IllegalStateException();
    }

    /**
     * IPv4转为0 ~ 2^32-1的数值,非IPv4返回-1
     */
    public static long ipv4ToLong(String ip) {
        if (ip == null) return -1;
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." splits into five parts and is
        // refused rather than accepted as four.
        final String[] parts = ip.split("\\.", -1);
        if (parts.length != 4) return -1;
        long val = 0;
        for (String part : parts) {
            if (part.isEmpty() || part.length() > 3) return -1;
            int n = 0;
            for (int i = 0; i < part.length(); ++i) {
                final char c = part.charAt(i);
                if (c < '0' || c > '9') return -1;
                // Leading zeros are accepted, so "010" reads as 10.
                n = n * 10 + (c - '0');
            }
            if (n > 255) return -1;
            val = (val << 8) | n;
        }
        return val;
    }

    /**
     * 取低32位转为IPv4
     */
    public static String longToIpv4(long ip) {
        return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
    }
}
