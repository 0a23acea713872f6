/*
 * Base for workers that bind one TaskProcess, callback and executor, and make a new task for each
 * workOn call with that call's parameters. Subclasses decide whether workOn starts the task and
 * what happens to earlier tasks; the base workOn returns an unstarted InnerTask. getParamsFromTask
 * lets a callback recover the parameters of the task it receives.
 */
package priv.tb.magi.task;

import java.util.concurrent.Executor;

public abstract class TaskWorker<T> {
    protected int id;
    protected TaskProcess<T> process;
    protected TaskCallback<? super T> callback;
    protected Executor executor;

    public TaskWorker(int id
            , TaskProcess<T> tp
            , TaskCallback<? super T> callback
            , Executor executor) {
        this.id = id;
        this.process = tp;
        this.callback = callback;
        this.executor = executor;
    }

    public Object[] getParamsFromTask(Task<?> task) {
        Object[] params;
        if (InnerTask.class.isInstance(task)) {
            params = ((InnerTask) task).params;
            // Null or empty parameters are stored as null but returned as an empty array, so a
            // null result only means the task is not an InnerTask.
            if (params == null) params = new Object[0];
        }
        else params = null;
        return params;
    }

    public Task<T> workOn(Object... params) {
        return new InnerTask(params);
    }

    public abstract void stop();

    protected class InnerTask extends TaskBasic<T> {
        private Object[] params;

        InnerTask(Object[] params) {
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
            return callback;
        }
    }
}
