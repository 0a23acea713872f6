package priv.tb.magi.util;

/**
 * Told how far a read or write has come.
 */
public interface ProgWatcher {
    /**
     * @param current bytes done so far
     * @param total all bytes, -1 if unknown
     */
    void onProgress(long current, long total);
}
