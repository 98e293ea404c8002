package java.com.chronon.apm.instrument.utils;

import java.lang.reflect.Method;

public class InstrumentationHelper {

    /**
     * "a.b.C" becomes "a/b/C".
     */
    public static String toInternal(String className) {
        return className.replace('.', '/');
    }

    /**
     * Calls the public no-argument method of that name on an application object, whose types boot
     * code cannot see (java.sql and the application's libraries are not on the boot loader).
     */
    public static Object invoke(Object target, String methodName) throws ReflectiveOperationException {
        return invoke(target, methodName, new Class<?>[0]);
    }

    /**
     * Calls the public method of that name and parameter types on an application object.
     */
    public static Object invoke(Object target, String methodName, Class<?>[] parameterTypes, Object... args) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
