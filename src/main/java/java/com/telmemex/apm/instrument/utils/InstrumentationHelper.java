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
     * Calls the public method of that name and arity on an application object, whose types boot
     * code cannot see (java.sql and the application's libraries are not on the boot loader).
     */
    public static Object invoke(Object target, String methodName, Object... args) throws ReflectiveOperationException {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + '.' + methodName);
    }
}
