package priv.tb.magi.task;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * A cancellable asynchronous task. Similar to the {@link java.util.concurrent.FutureTask} modified,
 * And not realize the Future<T> interface.
 */
public abstract class TaskBasic<T> extends TaskSignal implements Task<T> , Runnable {
    /**
     * Run state of the task; the lowest bit is used as the cancel flag.
     */
    private AtomicInteger state = new AtomicInteger(STATE_NEW);
    /**
     * Written before the state CAS that ends the task and read only after a final state is seen,
     * so the atomic orders it.
     */
    private Object outcome; // non-volatile, protected by state reads/writes
    private volatile Thread runner;
    /**
     * Threads waiting in get(), which may come before start().
     */
    private final AtomicReference<WaitNode> waiters = new AtomicReference<>(null);

    /** State value representing that task is new. */
    static final int STATE_NEW = 0;
    /** State value representing that task is starting. */
    static final int STATE_STARTING = 2;
    /** State value representing that task is running. */
    static final int STATE_RUNNING =  4;
    /** State value representing that task is complete. */
    static final int STATE_COMPLETED = 6;
    /** State value representing that task ended with Exception. */
    static final int STATE_EXCEPTION = 8;
    /** State value representing that task ended with a cancellation. */
    static final int STATE_CANCELLED = 10;
    /** Bit marking that the task has been cancelled. */
    private static final byte FLAG_CANCEL = 1;
    /** Message code for a signal sent to the callback. */
    private static final int MSG_SIGNAL = 4;

    /**
     * Delivers all callbacks on the main thread. MSG_SIGNAL carries {task, param} with the type in
     * arg1; any other what is a final state with the task as obj, followed by comeLast.
     */
    static class TaskHandler extends Handler {
        public TaskHandler() {
            super(Looper.getMainLooper());
        }

        public void handleMessage(Message msg) {
            if (msg.what==MSG_SIGNAL) {
                Object[] sig = (Object[]) msg.obj;
                TaskBasic task = (TaskBasic) sig[0];
                TaskCallback callback = task.getCallback();
                if (callback != null) callback.comeSignal(task, msg.arg1, sig[1]);
            }
            else {
                TaskBasic task = (TaskBasic) msg.obj;
                TaskCallback callback = task.getCallback();
                if (callback != null) {
                    switch (msg.what) {
                        case STATE_COMPLETED: callback.comeResult(task, task.outcome); break;
                        case STATE_EXCEPTION: callback.comeException(task, (Throwable) task.outcome); break;
                        // Only STATE_CANCELLED, posted by onCancelled, reaches here.
                        default: callback.comeCancellation(task);
                    }
                    callback.comeLast(task);
                }
            }
        }
    }

    static TaskHandler mHandler = new TaskHandler();

    protected TaskBasic() {  }

    @Override
    public boolean start() {
        boolean started = false;
        // Only the first call submits; later calls, and calls after cancel, return false.
        if (state.compareAndSet(STATE_NEW, STATE_STARTING)) {
            getExecutor().execute(this);
            started = true;
        }
        return started;
    }

    protected abstract Executor getExecutor();

    /**
     * Removes and signals all waiting threads.
     */
    protected void finishCompletion() {
        // Detach the whole list with one CAS, then unpark every node; a failed CAS means a waiter
        // was just pushed, so retry.
        for (WaitNode q; (q = waiters.get()) != null;) {
            if (waiters.compareAndSet(q, null)) {
                for (;;) {
                    Thread t = q.thread;
                    if (t != null) {
                        q.thread = null;
                        LockSupport.unpark(t);
                    }
                    WaitNode next = q.next;
                    if (next == null)
                        break;
                    q.next = null; // unlink to help gc
                    q = next;
                }
                break;
            }
        }
    }

    /**
     * A cancelled task already posted comeCancellation from cancel(), so no result callback
     * follows.
     */
    protected void onRanOver(int ranOverState, boolean noCancelFromOutside) {
        if (noCancelFromOutside) {
            TaskCallback cb = getCallback();
            if (cb != null) mHandler.sendMessage(Message.obtain(mHandler, ranOverState, this));
        }
    }

    /**
     * Ensures task reaches given completion state, keeping the cancel flag.
     */
    private void setFinalState(int finalState) {
        // keep the cancel flag, the task may have been cancelled while running.
        for (;;) {
            int s = state.get();
            // Keeps bit 0, so a task cancelled while running ends as 7 (completed plus cancel) or
            // 9.
            int fs = s & FLAG_CANCEL;
            if (state.compareAndSet(s, finalState | fs)) {
                onRanOver(finalState, fs==0);
                break;
            }
        }
    }

    /** exe task process; called by Executor. */
    @Override
    public void run() {
        // Runs once only, and never after cancel, which moves STARTING to CANCELLED plus the flag.
        if (!state.compareAndSet(STATE_STARTING, STATE_RUNNING))
            return;

        runner = Thread.currentThread();
        Thread curThrd = runner;
        SignalThread st = curThrd instanceof SignalThread ? (SignalThread) curThrd : null;
        // Weak so the pool thread does not keep the task alive; cleared in finally.
        if (st != null) st.signalRef = new WeakReference<TaskSignal>(this);

        try {
            outcome = process();
            setFinalState(STATE_COMPLETED);
        } catch (Throwable e) {
            outcome = e;
            setFinalState(STATE_EXCEPTION);

        } finally {
            // Wake waiters only after the final state is set, then detach from the thread before
            // it takes another task.
            finishCompletion();
            if (st != null) st.signalRef = null;
            runner = null;
        }
    }

    protected abstract T process() throws Exception;

    /**
     * Triggered for task is cancelled
     */
    protected void onCancelled() {
        TaskCallback cb = getCallback();
        if (cb != null)
            mHandler.sendMessage(Message.obtain(mHandler, STATE_CANCELLED, this));
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        for (;;) {
            int s = state.get();
            if (s >= STATE_COMPLETED) return false; // completed task.

            // add cancel flag
            int newState = (s < STATE_RUNNING ? STATE_CANCELLED : s) | FLAG_CANCEL;
            // A repeated cancel returns true without posting another callback.
            if (newState == s) break; // already cancelled
            if (state.compareAndSet(s, newState)) {
                finishCompletion();
                onCancelled();
                break;
            }
        }
        // Interrupts even if the flag was already set; runner is null outside run().
        if (mayInterruptIfRunning) {
            Thread t = runner;
            if (t != null) {
                t.interrupt();
            }
        }
        return true;
    }

    @Override
    public int getState() {
        // Clears the cancel bit, so a cancelled running task still reports STATE_RUNNING.
        return state.get() & (~FLAG_CANCEL); // use the last bit as a cancel sign
    }

    @Override
    public boolean isCancelled() {
        return (state.get() & FLAG_CANCEL) != 0;
    }

    @Override
    public boolean isDone() {
        // True with or without the cancel bit, e.g. 7 or 11.
        return state.get() >= STATE_COMPLETED;
    }

    /** callback for task completion */
    protected abstract TaskCallback<? super T> getCallback();

    /**
     * Unlinks the given node and its predecessor from the list of
     * waiting waiters.
     */
    private void removeWaiter(WaitNode node) {
        if (node != null) {
            node.thread = null;
            retry:
            for (;;) {          // restart on removeWaiter race
                // Drops every node whose thread is null; if pred was itself released meanwhile,
                // rescan from the head.
                for (WaitNode pred = null, q = waiters.get(), s; q != null; q = s) {
                    s = q.next;
                    if (q.thread != null)
                        pred = q;
                    else if (pred != null) {
                        pred.next = s;
                        if (pred.thread == null) // check for race
                            continue retry;
                    }
                    else if (!waiters.compareAndSet(q, s))
                        continue retry;
                }
                break;
            }
        }
    }

    /**
     * Awaits completion or aborts on interrupt or timeout.
     */
    private int awaitDone(boolean responseToCancel, long deadline)
            throws InterruptedException {
            // Returns the raw state, cancel bit included, or the last state seen once the deadline
            // passes; deadline 0 waits without limit.
            WaitNode q = null;
            boolean queued = false;
            int s;
            for (;;) {
                s = state.get();
                if (s >= STATE_COMPLETED) {
                    return s;
                }
                else if (Thread.interrupted()) {
                    if (queued) removeWaiter(q);
                    throw new InterruptedException();
                }
                else if ( responseToCancel && (s & FLAG_CANCEL) !=0) {
                    // A running task flagged as cancelled ends the wait here instead of after
                    // run() finishes.
                    throw new CancellationException();
                }
                else if (q == null) q = new WaitNode();
                else if (q.thread == null) {
                    // node was released, queue it again
                    q.thread = Thread.currentThread();
                    queued = false;
                }
                else if (!queued)
                    queued = waiters.compareAndSet(q.next = waiters.get(), q);
                else if (!state.compareAndSet(s, s)) // recheck
                    continue;
                else if (deadline <= 0L) {
                    LockSupport.park(this);
                }
                else {
                    // deadline and the remaining wait are both in System.nanoTime units.
                    long nanos = deadline - System.nanoTime();
                    if (nanos<=0L) break;
                    LockSupport.parkNanos(this, nanos);
                }
            }
            removeWaiter(q);
            return s;
    }

    /**
     * Returns a result or throws an exception for completed task.
     */
    private T report(int s) throws ExecutionException {
        Object x = outcome;
        // Works on the raw state: 10 and 11 throw CancellationException, 8 and 9
        // ExecutionException, 6 and 7 return the result.
        if (s >= STATE_CANCELLED)
            throw new CancellationException();
        if (s >= STATE_EXCEPTION)
            throw new ExecutionException((Throwable)x);
        return (T)x;
    }

    @Override
    public T get(boolean responseToCancel) throws InterruptedException, ExecutionException {
        int s = state.get();
        if (s < STATE_COMPLETED)
            s = awaitDone(responseToCancel, 0);
        return report(s);
    }

    @Override
    public T get(long timeout, boolean responseToCancel) throws InterruptedException, ExecutionException, TimeoutException {
        // nano time.
        long deadLine = timeout + System.nanoTime();
        int s = state.get();
        if (s < STATE_COMPLETED) {
            s = awaitDone(responseToCancel, deadLine);
            // awaitDone returns a non-final state only when the deadline passed.
            if (s < STATE_COMPLETED) throw new TimeoutException();
        }
        return report(s);
    }

    @Override
    public void signal(int type, Object param) {
        TaskCallback cb = getCallback();
        // No signals are posted once the task is cancelled.
        if (cb != null && (state.get() & FLAG_CANCEL) == 0) {
            mHandler.sendMessage(Message.obtain(mHandler, MSG_SIGNAL, type, 0, new Object[]{this, param}));
        }
    }

    public boolean hasCancel() {
        return (state.get() & FLAG_CANCEL)!=0;
    }

    /**
     * Simple linked list nodes to record waiting waiters in get().
     */
    private static final class WaitNode {
        volatile Thread thread;
        volatile WaitNode next;
        WaitNode() { thread = Thread.currentThread(); }
    }

}
