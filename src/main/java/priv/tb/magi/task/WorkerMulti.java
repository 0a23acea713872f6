/*
 * Worker that runs any number of tasks at once and tracks each in a map keyed by hash code until
 * its final callback. Each WrapTask acts as its own callback: it forwards every event to the
 * worker's callback and, in comeLast, drops itself from the map. As a result, stop only cancels
 * tasks whose final callback has not yet run.
 */
package priv.tb.magi.task;

import android.util.SparseArray;

import java.util.concurrent.Executor;

public class WorkerMulti<T> extends TaskWorker<T>  {

    private SparseArray<Task> tasks = new SparseArray<>(2);

    public WorkerMulti(int id
            , TaskProcess<T> tp
            , TaskCallback<? super T> callback
            , Executor executor
    ) {
        super(id, tp, callback, executor);
    }

    @Override
    public Task<T> workOn(Object... params) {
        Task<T> task = new WrapTask(params);
        // comeLast later uses this same key to remove the entry.
        tasks.put(task.hashCode(), task);
        task.start();
        return task;
    }

    @Override
    public Object[] getParamsFromTask(Task<?> task) {
        Object[] params;
        if (WrapTask.class.isInstance(task)) {
            params = ((WrapTask) task).params;
            if (params == null) params = new Object[0];
        }
        else params = null;
        return params;
    }

    @Override
    public void stop() {
        // i stays 0, so the loop cancels and removes the first entry until the map is empty.
        for(int i = 0; tasks.size() > 0;) {
            tasks.valueAt(i).cancel(true);
            tasks.removeAt(i);
        }
    }

    private class WrapTask extends TaskBasic<T> implements TaskCallback<Object> {

        Object[] params;

        WrapTask(Object[] params) {
            this.params = params==null || params.length <1 ? null : params;
        }

        @Override
        public int id() {
            return id;
        }

        @Override
        protected T process() throws Exception {
            return process.process(params);
        }

        @Override
        protected Executor getExecutor() {
            return executor;
        }

        @Override
        protected TaskCallback<? super T> getCallback() {
            // Returning itself means TaskBasic always posts callbacks, even when the worker's
            // callback is null, so comeLast still clears the map entry.
            return this;
        }

        @Override
        public void comeSignal(Task<?> task, int signalType, Object param) {
            if (callback != null) callback.comeSignal(task, signalType, param);
        }

        @Override
        public void comeResult(Task<?> task, Object result) {
            TaskCallback c = callback;
            if (c != null) c.comeResult(task, result);
        }

        @Override
        public void comeException(Task<?> task, Throwable t) {
            if (callback!=null) callback.comeException(task, t);
        }

        @Override
        public void comeCancellation(Task<?> task) {
            if (callback!=null) callback.comeCancellation(task);
        }

        @Override
        public void comeLast(Task<?> task) {
            // Runs on the main thread after the result, exception or cancellation callback for
            // this task.
            tasks.remove(task.hashCode());
            if (callback!=null) callback.comeLast(task);
        }

    }

}
