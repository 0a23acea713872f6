/*
 * Abstract base holding at most one watcher: setting a new one replaces the old, and null is
 * accepted without a check.
 */
package priv.tb.magi.util;

/**
 * Base for things that report their progress to one watcher.
 */
public abstract class ProgReporter {
    /**
     * May be set from another thread; readers take it once into a local.
     */
    protected volatile ProgWatcher watcher;

    public void setProgWatcher(ProgWatcher watcher) {
        this.watcher = watcher;
    }
}
