/*
 * Single-method work body; process takes its params as varargs and may throw any exception.
 */
package priv.tb.magi.task;

/**
 * The work a worker runs on the pool, with the params given to workOn.
 */
public interface TaskProcess<T> {
    T process(Object... params) throws Exception;
}
