/*
 * Static helper that closes quietly: only IOException is caught, so a runtime exception from close
 * still propagates.
 */
package priv.tb.magi.util;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
    /**
     * close without throwing; null is ignored and a failure is only logged
     */
    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Logger.d("close failed", e);
            }
        }
    }
}
