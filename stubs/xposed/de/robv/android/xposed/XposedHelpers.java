/*
 * Stand-in for the Xposed framework's helpers (no registry serves it): class lookup and hooking
 * a method by name and parameter types.
 */
package de.robv.android.xposed;

import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    public static Class<?> findClassIfExists(String className, ClassLoader classLoader) {
        try {
            return Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The parameter types come first and the callback last. */
    public static void findAndHookMethod(Class<?> clazz, String methodName,
                                         Object... parameterTypesAndCallback) throws NoSuchMethodException {
        int last = parameterTypesAndCallback.length - 1;
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, last, Class[].class);
        XposedBridge.hookMethod(clazz.getDeclaredMethod(methodName, types),
                (XC_MethodHook) parameterTypesAndCallback[last]);
    }
}
