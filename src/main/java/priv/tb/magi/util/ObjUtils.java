package priv.tb.magi.util;

import java.lang.reflect.Method;

public class ObjUtils {
    /**
     * return true if the two object is considered the same thing or both are null;
     * return false if they are considered different things or only one of them is null;
     * @param a one object to compare
     * @param b another object to compare
     * @return true if [a] and [b] are considered the same thing or both are null;
     *          return false if [a] and [b] are considered different things or only one of them is null;
     */
    public static boolean equals(Object a, Object b) {
        // When a is not null, a's equals decides, so an asymmetric equals gives results that
        // depend on argument order.
        return a == null ? b == null : a.equals(b);
    }


    /**
     * return an object if it is instance of <B>cast</B>, or else return null;
     * @param object the object to cast
     * @param cast the class to cast to
     * @param <T> the cast type
     * @return the [object], or null the object can not be cast to [cast];
     */
    public static <T> T tryTo(Object object, Class<T> cast) {
        // Returns null for primitive class tokens too, since isInstance is false for any object
        // then.
        return ((object != null && cast.isInstance(object))? cast.cast(object): null);
    }

    /**
     * try to find a method as reflection ways in the current class
     * and all its superclasses
     * @param klass the class which owns the method
     * @param name the name of the method
     * @param types the parameter types of the method
     * @return a method instance, or null if none is found
     */
    public static Method findMethod(Class<?> klass, String name, Class<?>... types){
        Method method = null;
        // getDeclaredMethod only sees the given class, so walk up superclasses; the nearest
        // declaration wins and interfaces are never searched.
        for(;klass != null;) {
            try {
                method = klass.getDeclaredMethod(name, types);
                // Lets private or protected methods be invoked; a SecurityException here is not
                // caught.
                method.setAccessible(true);
                break;
            } catch (NoSuchMethodException e) {
                klass = klass.getSuperclass();
            }
        }
        return method;
    }
}
