/*
 * Runtime class annotation giving the layout resource id and, optionally, the listeners for its
 * views; by default there are none.
 */
package priv.tb.magi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The layout of an activity or fragment and the listeners set on its views.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface UIInject {
    int layout();

    UIEvent[] events() default {};
}
