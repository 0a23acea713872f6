/*
 * Owns a fixed-size thread pool whose threads are SignalThreads, and hands out tasks and workers
 * that run on it. arrange wraps a Callable in a task that stays idle until start is called, and
 * newWorker picks a worker kind by a mode code. deliver and deliverDelay post runnables to the
 * same main-looper handler that TaskBasic uses for task callbacks, so they run on the main thread
 * alongside those callbacks.
 */
package priv.tb.magi.task;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import priv.tb.magi.util.ChildExecutor;

/**
 * Runs tasks on a thread pool and delivers callbacks on the main thread.
 * Adds worker modes for task start and signals for callbacks.
 */

public class TaskManager {
    ThreadPoolExecutor executor;

    public TaskManager() {
        // Defaults are six threads, an idle time of sixty seconds before a thread ends, and thread
        // priority five.
        this(6, 60, 5);
    }

    public TaskManager(int maxProcessors, int aliveSecondes, int threadPriority) {
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // past maxProcessors and extra work waits in the queue.
        executor = new ThreadPoolExecutor(maxProcessors, maxProcessors, aliveSecondes, TimeUnit.SECONDS
                , new LinkedBlockingQueue<Runnable>(), new TaskThreadFactory(threadPriority));
        // Lets core threads end after aliveSecondes idle too, so an unused manager ends up holding
        // no threads.
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable r) {
        executor.execute(r);
    }

    public void deliver(Runnable r) {
        TaskBasic.mHandler.post(r);
    }
    
    public void deliverDelay(Runnable r, long delayMS) {
        TaskBasic.mHandler.postDelayed(r, delayMS);
    }
    
    private static class TaskThreadFactory implements ThreadFactory {
        /**
         * Static, so it is shared by every factory and each manager gets its own number in thread
         * names, e.g. manager:1-thread:1, then manager:2-thread:1 for the next manager.
         */
        private static final AtomicInteger managerNumber = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        private final ThreadGroup group;
        private final String namePrefix;
        private final int priority;

        TaskThreadFactory(int mPriority) {
            SecurityManager s = System.getSecurityManager();
            group = (s != null)? s.getThreadGroup() :
                    Thread.currentThread().getThreadGroup();
            namePrefix = "manager:"+managerNumber.getAndIncrement()+
                    "-thread:";
            priority = mPriority;
        }

        public Thread newThread(Runnable r) {
            Thread t = new SignalThread(group, r,
                    namePrefix + threadNumber.getAndIncrement(),
                    0);
            if (t.getPriority() != priority)
                t.setPriority(priority);
            return t;
        }
    }

    /**
     * Task made by arrange; it runs on the outer manager's pool and drops its Callable once
     * finishCompletion runs, which happens after a run ends or on cancel.
     */
    private class TaskInner<T> extends TaskBasic<T> {
        private int id;
        private Callable<T> call;
        private TaskCallback<? super T> callback;

        private TaskInner(int id
                , Callable<T> call
                , TaskCallback<? super T> callback) {
            super();
            this.id = id;
            this.call = call;
            this.callback = callback;
        }

        @Override
        protected void finishCompletion() {
            super.finishCompletion();
            call = null;
        }

        @Override
        public int id() {
            return id;
        }

        @Override
        protected T process() throws Exception {
            return call.call();
        }

        @Override
        protected Executor getExecutor() {
            return executor;
        }

        @Override
        protected TaskCallback<? super T> getCallback() {
            return callback;
        }
    }

    public static final int TYPE_CANCEL_PREVIOUS =-1;
    public static final int TYPE_BUSY_IGNORE =0;
    /**
     * Creates the task without starting it, so the caller must call start; a null callback is
     * allowed, and TaskBasic then skips all callbacks.
     */
    public <T> Task<T> arrange(int id, Callable<T> call, TaskCallback<? super T> callback) {
        if (call==null) throw new NullPointerException("call should not be null");
        return new TaskInner<T>(id, call, callback);
    }
    
    public <T> TaskWorker<T> newWorker(int id, TaskProcess<T> tp, TaskCallback<? super T> callback, int workerType) {
        TaskWorker<T> worker;
        switch (workerType) {
            case TYPE_CANCEL_PREVIOUS :
                worker = new WorkerCancelPrevious<>(id, tp, callback, executor);
                break;
            case TYPE_BUSY_IGNORE :
                worker = new WorkerBusyIgnore<>(id, tp, callback, executor);
                break;
            default :
                // Only codes below -1 or above 0 reach here; a negative code becomes 1. With the
                // default pool of 6, a code of 3 passes 3 to a ChildExecutor over the pool, while
                // 6 or more uses the pool directly.
                workerType = workerType <0 ? 1 : workerType;
                if (workerType >= executor.getMaximumPoolSize())
                    worker = new WorkerMulti<>(id, tp, callback, executor);
                else 
                    worker = new WorkerMulti<>(id, tp, callback, new ChildExecutor(executor, workerType));
        }
        return worker;
    }

}
