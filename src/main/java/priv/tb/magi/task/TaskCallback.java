/*
 * Listener for a task's outcomes; comeSignal carries a typed message with a free-form param, apart
 * from the calls that end the task.
 */
package priv.tb.magi.task;

/**
 * Called on the main thread. A task ends with one of comeResult, comeException or
 * comeCancellation, and comeLast follows each of them.
 */
public interface TaskCallback<T> {
    void comeSignal(Task<?> task, int type, Object param);

    void comeResult(Task<?> task, T result);

    void comeException(Task<?> task, Throwable t);

    void comeCancellation(Task<?> task);

    void comeLast(Task<?> task);
}
