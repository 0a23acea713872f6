/*
 * Worker where each workOn cancels the held task, interrupting its thread if it is running, then
 * starts a new one, so only the newest task is kept.
 */
package priv.tb.magi.task;

import java.util.concurrent.Executor;

class WorkerCancelPrevious<T> extends TaskWorker<T> {

    private Task<T> taskHold;

    public WorkerCancelPrevious(int id
            , TaskProcess<T> tp
            , TaskCallback<? super T> callback
            , Executor executor) {
        super(id, tp, callback, executor);
    }

    @Override
    public Task<T> workOn(Object... params) {
        // cancel does nothing once the held task has finished.
        if (taskHold!=null) taskHold.cancel(true);
        taskHold = super.workOn(params);
        taskHold.start();
        return taskHold;
    }

    public void stop() {
        if (taskHold!=null) {
            taskHold.cancel(true);
            taskHold = null;
        }
    }

}
