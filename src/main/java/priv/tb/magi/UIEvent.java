/*
 * Annotation with an empty @Target, so it can only be nested, as in UIInject.events. It gives a
 * listener's kind, an optional handler name and the view ids it is set on.
 */
package priv.tb.magi;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One listener for some views, inside UIInject.events.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface UIEvent {
    /**
     * 0 click, 1 touch, 2 item click
     */
    int type() default 0;

    /**
     * name of the handler method; empty means the target itself is the listener
     */
    String handler() default "";

    // Required, with no default: every listener must name at least the array of view ids it is set
    // on.
    int[] views();
}
