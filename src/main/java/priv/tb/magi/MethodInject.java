/*
 * Runtime method annotation with an int id. TestApp.call scans DaHongRen's declared methods for
 * the one whose id matches and invokes it.
 */
package priv.tb.magi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method of a Magi subclass that workers can run, found by this id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodInject {
    int value();
}
