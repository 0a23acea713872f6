/*
 * Handle for one piece of background work with Future-style waiting. start submits it at most
 * once, and cancel may interrupt it while it runs. The two get methods block for the result, the
 * second only up to a timeout. responseToCancel lets a waiter return as soon as a running task is
 * cancelled rather than when it stops.
 */
package priv.tb.magi.task;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

/**
 * A piece of work run on the task manager's pool, its callbacks come on the main thread.
 */
public interface Task<T> {
    /**
     * the id given by the worker or the manager, to tell tasks apart in callbacks
     */
    int id();

    /**
     * submit the task once
     * @return false if it was already started or cancelled
     */
    boolean start();

    /**
     * @return false if the task had already ended
     */
    boolean cancel(boolean mayInterruptIfRunning);

    int getState();

    boolean isCancelled();

    boolean isDone();

    /**
     * wait for the result
     * @param responseToCancel stop waiting at once when the task is cancelled while running
     */
    T get(boolean responseToCancel) throws InterruptedException, ExecutionException;

    /**
     * @param timeout in nanoseconds
     */
    T get(long timeout, boolean responseToCancel) throws InterruptedException, ExecutionException, TimeoutException;
}
