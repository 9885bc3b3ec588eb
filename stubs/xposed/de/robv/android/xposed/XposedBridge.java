/*
 * Stand-in for the Xposed framework's bridge (no registry serves it). It keeps the callbacks
 * hooked on each member; the host's side runs a hooked call through callHooked, since nothing
 * here can redirect the runtime's own calls.
 */
package de.robv.android.xposed;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedBridge {
    private static final Map<Member, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        Log.i("Xposed", text);
    }

    public static void hookMethod(Member method, XC_MethodHook callback) {
        HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>()).add(callback);
    }

    /** Hooks every method of that name declared in the class. */
    public static void hookAllMethods(Class<?> clazz, String methodName, XC_MethodHook callback) {
        for (Method method : clazz.getDeclaredMethods()) {
            if (method.getName().equals(methodName)) hookMethod(method, callback);
        }
    }

    /** Calls the member itself, passing by its hooks. */
    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        Method original = (Method) method;
        original.setAccessible(true);
        return original.invoke(thisObject, args);
    }

    /**
     * The framework's side of a call to a hooked member: the before-callbacks in order, the
     * original unless one of them set a result or throwable, then the after-callbacks.
     */
    public static Object callHooked(Member method, Object thisObject, Object... args) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        List<XC_MethodHook> callbacks = HOOKS.getOrDefault(method, List.of());
        for (XC_MethodHook callback : callbacks) callback.beforeHookedMethod(param);
        if (!param.returnEarly) {
            try {
                param.setResult(invokeOriginalMethod(method, thisObject, param.args));
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (XC_MethodHook callback : callbacks) callback.afterHookedMethod(param);
        if (param.getThrowable() != null) throw param.getThrowable();
        return param.getResult();
    }
}
