/*
 * Hooks the static factory methods of the host's media item class, so their arguments can be
 * rewritten before each call and the built item can be filled with video fields afterwards.
 * install looks the class up by name in a given class loader and passes it to ensureHooked.
 * ensureHooked hooks each declared static method that returns the class or a subclass and whose
 * parameter types pass VideoMediaItemPatch.isFactorySignature. Failures are logged and never
 * thrown to the caller.
 */
package io.github.Fentatia.wechat.picker;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaItemHook {
    static final String MEDIA_ITEM_CLASS =
            "com.tencent.mm.plugin.gallery.model.GalleryItem$MediaItem";

    /**
     * Class names already processed. add returns false for a repeat, so later calls for the same
     * class do nothing. The name is recorded before hooking starts, so a class whose hooking threw
     * is not tried again.
     */
    private static final Set<String> HOOKED_CLASSES = ConcurrentHashMap.newKeySet();

    private MediaItemHook() {
    }

    public static void install(ClassLoader classLoader) {
        if (classLoader == null) return;
        try {
            Class<?> itemClass = XposedHelpers.findClassIfExists(MEDIA_ITEM_CLASS, classLoader);
            if (itemClass != null) {
                ensureHooked(itemClass);
            }
        } catch (Throwable t) {
            Logx.i("MediaItemHook install failed: " + t);
        }
    }

    public static void ensureHooked(Class<?> itemClass) {
        if (itemClass == null) return;
        String className = itemClass.getName();
        if (!HOOKED_CLASSES.add(className)) return;
        int hooked = 0;
        try {
            for (Method method : itemClass.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers())) continue;
                // isAssignableFrom on the return type keeps methods that return this class or any
                // subclass of it.
                if (!itemClass.isAssignableFrom(method.getReturnType())) continue;
                if (!VideoMediaItemPatch.isFactorySignature(method.getParameterTypes())) continue;

                XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        // This runs before the original method, so the factory sees whatever
                        // rewriteFactoryArgs leaves in the live args array.
                        VideoMediaItemPatch.rewriteFactoryArgs(param.args);
                    }

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // The lookup uses the possibly rewritten arguments. When no video is
                        // registered or the factory returned null, the item is left untouched.
                        VideoRegistry.VideoMeta meta = VideoMediaItemPatch.findRegisteredVideo(param.args);
                        if (meta != null && param.getResult() != null) {
                            VideoMediaItemPatch.populateVideoItemFields(param.getResult(), meta);
                        }
                    }
                });
                hooked++;
            }
            if (hooked > 0) {
                Logx.i("hooked " + hooked + " MediaItem factory method(s) on " + className);
            }
        } catch (Throwable t) {
            Logx.i("MediaItemHook failed on " + className + ": " + t);
        }
    }
}
