/*
 * Pool thread that holds a weak link to the task it is running, so code on that thread can find
 * its task's signal.
 */
package priv.tb.magi.task;

import java.lang.ref.WeakReference;

class SignalThread extends Thread {

    WeakReference<TaskSignal> signalRef;

    SignalThread(ThreadGroup group, Runnable target, String name,
                 int stackSize) {
        super(group, target, name, stackSize);
        if (isDaemon())
            setDaemon(false);
    }

    TaskSignal getSignal() {
        return signalRef==null ? null : signalRef.get();
    }
}
