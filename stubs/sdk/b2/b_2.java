// Stand-in for the HMS Core SDK (not served): secure random bytes.
package b2;

import java.security.SecureRandom;

public final class b_2 {
    private b_2() {
    }

    public static void e(boolean strong) {
    }

    public static byte[] c(int length) {
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }
}
