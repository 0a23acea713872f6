/*
 * Runs a reflected method on a fixed receiver as a TaskProcess, passing the task parameters
 * straight through as the call arguments.
 */
package priv.tb.magi.task;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectProcess implements TaskProcess<Object> {

    private Object receiver;
    private Method method;

    public ReflectProcess(Object r, Method m) {
        receiver = r;
        method = m;
    }

    @Override
    public Object process(Object... params) throws Exception {

        try {
            return method.invoke(receiver, params);
        } catch (InvocationTargetException e) {
            Throwable tw = e.getTargetException();
            // Errors and other causes that are not Exceptions cannot be thrown as Exception, so
            // the wrapper itself is rethrown instead.
            if (tw==null || !(tw instanceof Exception))
                tw = e;

            throw (Exception)tw;
        }
    }
}
