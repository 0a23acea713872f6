/*
 * Tests TaskManager's workers and arranged tasks, and ChildExecutor's hand-off of queued commands.
 * A worker from newWorker runs a TaskProcess on a pool thread and reports each signal, then the
 * result, exception or cancellation, then "last", to a TaskCallback on the main thread. The
 * worker's type decides what happens to a request while a task runs: ignore it, cancel the
 * previous one, or run at most N at once. The callback logs every call into events and fails if
 * called off the main looper. settle waits for the tasks to end and then idles the main looper, so
 * the posted callbacks run before events is checked.
 */
package priv.tb.magi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import priv.tb.magi.util.ChildExecutor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    /**
     * JUnit creates a new test instance per method, so each test gets its own manager and event
     * list.
     */
    private final TaskManager manager = new TaskManager();
    private final List<String> events = new ArrayList<>();

    /** Records each callback as "kind id value" and checks that it comes on the main thread. */
    private final TaskCallback<Object> callback = new TaskCallback<Object>() {
        void add(String e) {
            // A failure here is thrown on the main looper while settle idles it, which fails the
            // test.
            assertTrue(e, Looper.myLooper() == Looper.getMainLooper());
            events.add(e);
        }
        public void comeSignal(Task<?> task, int type, Object param) { add("signal " + task.id() + " " + type + " " + param); }
        public void comeResult(Task<?> task, Object result) { add("result " + task.id() + " " + result); }
        public void comeException(Task<?> task, Throwable t) { add("exception " + task.id() + " " + t.getMessage()); }
        public void comeCancellation(Task<?> task) { add("cancel " + task.id()); }
        public void comeLast(Task<?> task) { add("last " + task.id()); }
    };

    /** Waits for the task to end on the pool, then runs what it posted to the main thread. */
    private static void settle(Task<?>... tasks) throws InterruptedException {
        for (Task<?> t : tasks) {
            // Polls up to 500 times every 10 ms, about five seconds, before asserting the task is
            // done.
            for (int i = 0; !t.isDone() && i < 500; i++) Thread.sleep(10);
            assertTrue(t.isDone());
        }
        // Gives the pool thread time to post its callbacks after the task shows done, before the
        // main looper is idled.
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    private static void await(CountDownLatch latch) throws InterruptedException {
        // Bounds each wait at five seconds, so a hang fails the test instead of blocking it.
        assertTrue(latch.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void workerRunsOnPoolAndCallsBackOnMainThread() throws Exception {
        final List<Boolean> onMain = new ArrayList<>();
        TaskWorker<Object> worker = manager.newWorker(7, new TaskProcess<Object>() {
            public Object process(Object... params) {
                onMain.add(Looper.myLooper() == Looper.getMainLooper());
                TaskSignal.mySignal().signal(1, "half");
                return params[0] + "!";
            }
        }, callback, TaskManager.TYPE_BUSY_IGNORE);

        Task<Object> task = worker.workOn("a");
        // The result is already there, but the callbacks wait on the main looper, which has not
        // run yet.
        assertEquals("a!", task.get(true));
        assertTrue(events.isEmpty()); // nothing before the main looper runs
        settle(task);
        // An ignoring worker would return null if its previous task were still running.
        Task<Object> again = worker.workOn("b"); // the worker is free again once the task is done
        assertNotNull(again);
        settle(again);

        assertEquals(Arrays.asList(false, false), onMain);
        assertEquals(Arrays.asList("signal 7 1 half", "result 7 a!", "last 7",
                "signal 7 1 half", "result 7 b!", "last 7"), events);
        // mySignal is tied to the thread running a process, so on the test thread it is null.
        assertNull(TaskSignal.mySignal());
    }

    /** A process that waits for the gate; it ends by interrupt when the task is cancelled. */
    private TaskProcess<Object> gated(final CountDownLatch started, final CountDownLatch gate, final AtomicInteger running,
            final AtomicInteger most) {
        return new TaskProcess<Object>() {
            public Object process(Object... params) throws Exception {
                // running counts the processes inside right now, and most keeps the peak; the lock
                // makes the read-compare-write of the peak atomic among pool threads.
                int now = running.incrementAndGet();
                synchronized (most) { most.set(Math.max(most.get(), now)); }
                // Counted down before waiting, so the test knows the process has started.
                started.countDown();
                try {
                    // Cancelling with interrupt makes await throw, and the finally keeps running
                    // accurate either way.
                    gate.await();
                } finally {
                    running.decrementAndGet();
                }
                return params[0];
            }
        };
    }

    @Test
    public void busyIgnoreDropsRequestsUntilStopped() throws Exception {
        CountDownLatch started = new CountDownLatch(1), gate = new CountDownLatch(1);
        TaskWorker<Object> worker = manager.newWorker(1, gated(started, gate, new AtomicInteger(), new AtomicInteger()),
                callback, TaskManager.TYPE_BUSY_IGNORE);
        Task<Object> first = worker.workOn("x");
        await(started);
        assertNull(worker.workOn("y"));

        worker.stop();
        assertTrue(first.isCancelled());
        // The stopped task has already ended, so opening the gate only lets the next task, "z",
        // finish at once.
        gate.countDown();
        Task<Object> next = worker.workOn("z");
        assertNotNull(next);
        settle(first, next);
        // The stopped task reports cancel and last but no result.
        assertEquals(Arrays.asList("cancel 1", "last 1", "result 1 z", "last 1"), events);
    }

    @Test
    public void cancelPreviousLeavesOnlyTheLatestResult() throws Exception {
        CountDownLatch started = new CountDownLatch(1), gate = new CountDownLatch(1);
        TaskWorker<Object> worker = manager.newWorker(2, gated(started, gate, new AtomicInteger(), new AtomicInteger()),
                callback, TaskManager.TYPE_CANCEL_PREVIOUS);
        Task<Object> first = worker.workOn("old");
        await(started);
        Task<Object> second = worker.workOn("new"); // interrupts the first
        assertTrue(first.isCancelled());
        gate.countDown();
        assertEquals("new", second.get(true));
        settle(first, second);
        assertEquals(Arrays.asList("cancel 2", "last 2", "result 2 new", "last 2"), events);
    }

    @Test
    public void multiWorkerRunsAtMostNAndRecoversAfterStop() throws Exception {
        CountDownLatch started = new CountDownLatch(2), gate = new CountDownLatch(1);
        AtomicInteger running = new AtomicInteger(), most = new AtomicInteger();
        TaskWorker<Object> worker = manager.newWorker(3, gated(started, gate, running, most), callback, 2);
        // With a limit of 2, a and b run and c waits in the queue.
        Task<Object> a = worker.workOn(1), b = worker.workOn(2), c = worker.workOn(3);
        await(started);
        // Gives c time to start if the limit were not kept; running must still be 2.
        Thread.sleep(100);
        assertEquals(2, running.get()); // the third waits for a free slot

        worker.stop(); // cancels the two running and the queued one
        settle(a, b, c);
        assertEquals(Arrays.asList("cancel 3", "last 3", "cancel 3", "last 3", "cancel 3", "last 3"), events);
        assertEquals(2, most.get());

        events.clear();
        // The worker takes requests again after stop. The gate is open, so d and e run, and f runs
        // when a slot frees.
        Task<Object> d = worker.workOn(4), e = worker.workOn(5), f = worker.workOn(6);
        gate.countDown();
        assertEquals(4, d.get(true));
        assertEquals(6, f.get(true));
        settle(d, e, f);
        assertEquals(6, events.size());
        // The three tasks can end in any order, so only membership is checked; 6 events are three
        // results and three lasts.
        assertTrue(events.containsAll(Arrays.asList("result 3 4", "result 3 5", "result 3 6")));
        assertEquals(2, most.get());
    }

    @Test
    public void oneSlotTaskAfterACancelledOneIsNotInterrupted() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        TaskWorker<Object> worker = manager.newWorker(8, params -> {
            started.countDown();
            // LockSupport.park may return early, so the loop waits until the interrupt flag is
            // actually set.
            if ("a".equals(params[0])) { // ends by itself once interrupted, leaving the thread's interrupt set
                while (!Thread.currentThread().isInterrupted()) LockSupport.park();
            } else {
                Thread.sleep(1); // throws if the task started interrupted
            }
            return params[0];
        }, callback, 1);
        // Both tasks share the single slot, so b runs on a pool thread that may have just carried
        // a's interrupt.
        Task<Object> a = worker.workOn("a"), b = worker.workOn("b"); // b waits for the one slot
        await(started);
        a.cancel(true);
        // b returns "b" only if its Thread.sleep found no interrupt left over from a.
        assertEquals("b", b.get(true));
    }

    /** A command queued while the only worker leaves (between its empty poll and giving up its slot) still runs. */
    @Test
    public void childExecutorRunsACommandQueuedWhileItsWorkerLeaves() throws Exception {
        final List<String> ran = new ArrayList<>();
        final AtomicBoolean leaving = new AtomicBoolean();
        // Runnable::run runs each command on the calling thread, so everything has happened by the
        // time execute returns.
        final ChildExecutor child = new ChildExecutor(Runnable::run, 1);
        // The private field name must match ChildExecutor's queue field, or getDeclaredField
        // throws NoSuchFieldException.
        Field commands = ChildExecutor.class.getDeclaredField("commands");
        commands.setAccessible(true);
        commands.set(child, new ConcurrentLinkedQueue<Runnable>() {
            @Override
            public Runnable poll() {
                Runnable run = super.poll();
                // getAndSet(false) makes this happen once: on the first empty poll after a, the
                // nested execute queues b while the only slot is still held.
                if (run == null && leaving.getAndSet(false)) child.execute(() -> ran.add("b"));
                return run;
            }
        });
        child.execute(() -> {
            ran.add("a");
            leaving.set(true);
        });
        // b appears only if the leaving worker picks up the command queued after its empty poll.
        assertEquals(Arrays.asList("a", "b"), ran);
    }

    @Test
    public void arrangedTaskCancelGetAndSignal() throws Exception {
        // cancelled before start: never runs
        Task<String> unstarted = manager.arrange(4, () -> "never", callback);
        // Cancelling an unstarted task succeeds, after which start refuses to run it.
        assertTrue(unstarted.cancel(false));
        assertFalse(unstarted.start());
        try {
            unstarted.get(false);
            fail();
        } catch (CancellationException expected) {
        }

        // failing process
        Task<String> failing = manager.arrange(5, () -> { throw new IllegalArgumentException("bad"); }, callback);
        assertTrue(failing.start());
        try {
            failing.get(false);
            fail();
        } catch (ExecutionException e) {
            // The process's exception comes back as the cause of an ExecutionException.
            assertEquals("bad", e.getCause().getMessage());
        }
        assertFalse(failing.cancel(true)); // already ended

        // cancelled while running, without interrupt: the process sees it and ends by itself
        final CountDownLatch signalled = new CountDownLatch(1), mayEnd = new CountDownLatch(1);
        // cancel(false) does not interrupt, so the process polls hasCancel to notice it.
        Task<String> polite = manager.arrange(6, () -> {
            TaskSignal me = TaskSignal.mySignal();
            me.signal(1, "before");
            signalled.countDown();
            while (!me.hasCancel()) Thread.sleep(5);
            me.signal(2, "after"); // not delivered: the task is cancelled
            mayEnd.await();
            return "stopped";
        }, callback);
        polite.start();
        await(signalled);
        try {
            // The timeout is given in nanoseconds; 100 ms passes while the process is still
            // waiting, so get throws TimeoutException.
            polite.get(TimeUnit.MILLISECONDS.toNanos(100), false);
            fail();
        } catch (TimeoutException expected) {
        }
        assertTrue(polite.cancel(false));
        try {
            polite.get(true); // does not wait for the running process
            fail();
        } catch (CancellationException expected) {
        }
        mayEnd.countDown();
        // Even after the cancel, get(false) gives the process's own return value, while the
        // callback still reports a cancellation and no result.
        assertEquals("stopped", polite.get(false)); // waits for the process and gives its result

        // asked for before it starts: waits for it
        Task<String> later = manager.arrange(7, () -> "later", callback);
        try {
            // An unstarted task makes get(false) wait, here until its 50 ms run out.
            later.get(TimeUnit.MILLISECONDS.toNanos(50), false);
            fail();
        } catch (TimeoutException expected) {
        }
        assertTrue(later.start());
        assertEquals("later", later.get(false));
        settle(unstarted, failing, polite, later);
        // Only signal 1 of task 6 arrives, and each task's callbacks end with last.
        assertEquals(Arrays.asList("cancel 4", "last 4", "exception 5 bad", "last 5", "signal 6 1 before",
                "cancel 6", "last 6", "result 7 later", "last 7"), events);
    }
}
