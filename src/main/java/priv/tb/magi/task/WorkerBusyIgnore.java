/*
 * Worker that runs one task at a time: while the held task is unfinished, workOn starts nothing
 * and returns null.
 */
package priv.tb.magi.task;

import java.util.concurrent.Executor;

class WorkerBusyIgnore<T> extends TaskWorker<T> {

    private Task<T> taskHold;

    public WorkerBusyIgnore(int id
            , TaskProcess<T> tp
            , TaskCallback<? super T> callback
            , Executor executor) {
        super(id, tp, callback, executor);
    }

    @Override
    public Task<T> workOn(Object... params) {
        // A cancelled task counts as free even if its thread is still running its process.
        if (taskHold == null || taskHold.isDone() || taskHold.isCancelled()) {
            taskHold = super.workOn(params);
            taskHold.start();
            return taskHold;
        }else {
            return null;
        }
    }

    public void stop() {
        if (taskHold!=null) {
            taskHold.cancel(true);
            taskHold = null;
        }
    }
}
