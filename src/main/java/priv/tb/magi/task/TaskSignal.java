package priv.tb.magi.task;

/**
 * Callback overload signal for task; Allows task and callback to cooperate,
 * and allows tasks to find out if they are cancelled.
 */
public abstract class TaskSignal {

    public abstract void signal(int type, Object param);
    public abstract boolean hasCancel();

    /**
     * The task running on this pool thread; null on other threads or between tasks.
     */
    public static TaskSignal mySignal() {
        Thread th = Thread.currentThread();
        return th instanceof SignalThread ? ((SignalThread) th).getSignal() : null;
    }

}
