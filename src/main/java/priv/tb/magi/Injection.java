package priv.tb.magi;

/**
 * Marks a class whose fields Magi injects (@ViewInject, @WorkerInject).
 */
public interface Injection {
}
