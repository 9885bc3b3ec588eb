/*
 * Decides from class-name text alone whether an activity counts as the host's album picker. A name
 * qualifies when its simple name ends with AlbumPreviewUI. It also qualifies when it is in the
 * discovered set and passes isSafeDiscovered.
 */
package io.github.Fentatia.wechat.picker;

import java.util.Locale;
import java.util.Set;

public final class PickerClassMatcher {
    private PickerClassMatcher() {
    }

    public static boolean isPickerClass(String className, Set<String> discovered) {
        if (className == null || className.isEmpty()) return false;
        // Names beginning with '.' pass this prefix check even without the host package text.
        if (!className.contains("tencent.mm") && !className.startsWith(".")) return false;
        String simple = simpleName(className);
        if ("AlbumPreviewUI".equals(simple) || simple.endsWith("AlbumPreviewUI")) return true;
        return discovered != null && discovered.contains(className) && isSafeDiscovered(className);
    }

    public static boolean isSafeDiscovered(String className) {
        if (className == null) return false;
        String lower = className.toLowerCase(Locale.US);
        // The check is case-insensitive. For example, ...gallery.ui.AlbumPickerUI passes because
        // it has gallery and album and no excluded word. ...gallery.ui.ImagePreviewUI fails on
        // imagepreview.
        if (!lower.contains("tencent.mm") || !lower.contains("gallery")) return false;
        if (lower.contains("imagegallery")
                || lower.contains("imagepreview")
                || lower.contains("crop")
                || lower.contains("record")
                || lower.contains("sight")
                || lower.contains("finder")) {
            return false;
        }
        return lower.contains("album") || lower.contains("picker");
    }

    static String simpleName(String className) {
        int idx = className.lastIndexOf('.');
        // A name with no dot comes back whole, and a trailing dot gives an empty string.
        return idx >= 0 ? className.substring(idx + 1) : className;
    }
}
