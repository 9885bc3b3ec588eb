/*
 * Feeds a list of media items into GalleryCore's static state by reflection. The class name comes
 * from setClassName, which DexKitGalleryFinder calls, with a fixed fallback name when none is set
 * or it fails to load. seedClass matches methods by shape, not by name. The first static void
 * method taking one ArrayList receives a copy of the items, and the first static no-argument
 * method returning a LinkedHashSet has the items added to the set it returns. seed reports success
 * if either step worked.
 */
package io.github.Fentatia.wechat.picker;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Seeds GalleryCore's static preview list and selected set through reflection.
 */
public final class GalleryCoreBridge {
    private GalleryCoreBridge() {}

    /**
     * Volatile, so a name written by one thread is visible to a later seed call on another thread.
     */
    private static volatile String coreClassName;

    public static void setClassName(String className) {
        // Null or empty names are ignored, which keeps any earlier name in place.
        if (className == null || className.isEmpty()) return;
        coreClassName = className;
        Logx.i("dexkit gallery core class " + className);
    }

    public static String getClassName() {
        return coreClassName;
    }

    public static boolean seed(ClassLoader classLoader, List<?> mediaItems) {
        // An empty list counts as nothing to seed, so this returns false without loading the
        // class.
        if (classLoader == null || mediaItems == null || mediaItems.isEmpty()) return false;
        Class<?> coreClass = resolveCoreClass(classLoader);
        if (coreClass == null) {
            Logx.i("GalleryCore class not found yet");
            return false;
        }
        return seedClass(coreClass, mediaItems);
    }

    static boolean seedClass(Class<?> coreClass, List<?> mediaItems) {
        if (coreClass == null || mediaItems == null || mediaItems.isEmpty()) return false;
        boolean seededPreviewList = false;
        boolean seededSelectedSet = false;
        for (Method method : coreClass.getDeclaredMethods()) {
            // Instance methods are skipped because invoke is called with a null receiver.
            if (!Modifier.isStatic(method.getModifiers())) continue;
            Class<?>[] parameters = method.getParameterTypes();
            // The parameter type must be exactly ArrayList, so a method declared with List would
            // not match. Each flag stops a second method of the same shape from also being used.
            if (!seededPreviewList && parameters.length == 1
                    && parameters[0] == ArrayList.class
                    && method.getReturnType() == void.class) {
                try {
                    method.setAccessible(true);
                    // A fresh ArrayList is passed, so the target never holds the caller's own
                    // list.
                    method.invoke(null, new ArrayList<Object>(mediaItems));
                    seededPreviewList = true;
                    Logx.i("seeded GalleryCore preview list via "
                            + coreClass.getName() + "." + method.getName()
                            + " count=" + mediaItems.size());
                } catch (Throwable t) {
                    Logx.i("GalleryCore setPreviewList failed: " + t);
                }
            } else if (!seededSelectedSet && parameters.length == 0
                    && LinkedHashSet.class.isAssignableFrom(method.getReturnType())) {
                try {
                    method.setAccessible(true);
                    Object selected = method.invoke(null);
                    // A null or non-collection result leaves the flag false, so a later method of
                    // the same shape can still be tried.
                    if (selected instanceof Collection) {
                        ((Collection<Object>) selected).addAll(mediaItems);
                        seededSelectedSet = true;
                        Logx.i("seeded GalleryCore selected set via "
                                + coreClass.getName() + "." + method.getName()
                                + " size=" + ((Collection<?>) selected).size());
                    }
                } catch (Throwable t) {
                    Logx.i("GalleryCore addSelectedSet failed: " + t);
                }
            }
        }
        return seededPreviewList || seededSelectedSet;
    }

    private static Class<?> resolveCoreClass(ClassLoader classLoader) {
        String name = coreClassName;
        if (name != null && !name.isEmpty()) {
            try {
                // Passing false loads the class without running its static initialisers; if
                // loading fails, control falls through to the fixed name.
                return Class.forName(name, false, classLoader);
            } catch (Throwable ignored) {
            }
        }
        try {
            return Class.forName("sa3.p0", false, classLoader);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
