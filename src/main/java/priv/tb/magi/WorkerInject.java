/*
 * Runtime field annotation describing a TaskWorker: its task id, how busy workers behave, and
 * which method does the work.
 */
package priv.tb.magi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import priv.tb.magi.task.TaskManager;

/**
 * A TaskWorker field. The work is the Magi method with @MethodInject(methodId), or, when
 * methodId is -1, the target's method methodName(methodParams).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface WorkerInject {
    /**
     * the id of the worker's tasks
     */
    int id();

    /**
     * TaskManager.TYPE_CANCEL_PREVIOUS, TYPE_BUSY_IGNORE or how many may run at once
     */
    int type() default TaskManager.TYPE_BUSY_IGNORE;

    int methodId() default -1;

    String methodName() default "";

    /**
     * Parameter types that, with methodName, select the target's method; the default empty array
     * selects a no-argument method.
     */
    Class<?>[] methodParams() default {};
}
