package priv.tb.magi.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * a worker to handle parallel tasks based on a backend worker,
 * it can guarantee no more than <b>maxCurrent</b> works are parallel currently;
 * <p>
 * if there are more works than the number of parallel works, than the works will be
 * queued in FIFO principle;
 */
public class ChildExecutor implements Executor {
    /**
     * Upper bound on workers running at once; the worker count never rises above it.
     */
    private final int maxCur;
    private AtomicInteger workers;
    private ConcurrentLinkedQueue<Runnable> commands;
    private final Executor mExecutor;

    /**
     * initialize a child executor object by assigning a backend executor and the max number of works,
     * in order to make it more efficient to control a work schedual and not lead the backend to run
     * into too many works;
     * @param executor the executor to run task
     * @param maxCurrent max paralled works
     */
    public ChildExecutor(Executor executor, int maxCurrent) {
        mExecutor = executor;
        maxCur = maxCurrent;
        workers = new AtomicInteger(0);
        commands = new ConcurrentLinkedQueue<Runnable>();
    }

    /**
     * get next to run, or decrement worker count if no more works;
     * this method is only used by the workers, that's why worker count will drop if no more;
     * @return null if no work
     */
    private Runnable nextRun() {
        // Only workers call this, so an empty queue means this worker is about to stop and must
        // give up its slot; a command queued while the count still read full is taken back by
        // claiming a slot again, or left to the worker that changed the count.
        Runnable run = commands.poll();
        while(run == null) {
            int c = workers.decrementAndGet();
            if(commands.isEmpty() || c >= maxCur || !workers.compareAndSet(c, c + 1)) {
                return null;
            }
            run = commands.poll();
        }
        return run;
    }

    @Override
    public void execute(Runnable command) {
        boolean notQueue = true;
        for(;;) {
            int c = workers.get();
            if(c < maxCur) {
                if(notQueue) {
                    // Claim a slot first; if another thread changed the count, loop and read it
                    // again.
                    if(workers.compareAndSet(c, c + 1)) {
                        // Commands already queued go first so order stays FIFO, and this command
                        // joins the tail.
                        Runnable one = commands.poll();
                        if(one != null) {
                            commands.offer(command);
                        } else {
                            one = command;
                        }
                        mExecutor.execute(new WorkRunner(one));
                        break;
                    }
                } else {// command is in queue now!
                    // Another worker already took the queued work, so no new one is needed.
                    if(commands.isEmpty()) {
                        break;
                    }
                    if(workers.compareAndSet(c, c + 1)) {
                        // With no first task, the worker starts by pulling from the queue.
                        mExecutor.execute(new WorkRunner(null));
                        break;
                    }
                }
            } else {
                if(notQueue) {
                    commands.offer(command);
                    notQueue = false;
                }
                // Succeeds only if the count is unchanged: a worker leaving after this looks at
                // the queue again (nextRun); otherwise retry.
                if(workers.compareAndSet(c, c)) {// just check worker before quit the sub worker
                    break;
                }
            }
        }
    }

    /**
     * a runner for a task, which will fetch next to run after this task finished,
     * unless no more to run;
     */
    private class WorkRunner implements Runnable {
        Runnable firstRun;
        WorkRunner(Runnable first) {
            firstRun = first;
        }
        @Override
        public void run() {
            Runnable run = firstRun;
            if(run == null) {
                run = nextRun();
            }
            for(;run != null; run = nextRun()) {
                try {
                    Thread.interrupted();// a cancel(true) of the previous command must not reach this one
                    // Catching everything keeps the loop alive; a task that escaped would end the
                    // worker without releasing its slot.
                    run.run();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }
}
