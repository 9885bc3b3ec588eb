/*
 * Reflection helpers that turn a five-argument factory call and the object it builds into a video
 * item, using metadata looked up in VideoRegistry by path. isFactorySignature recognises the (int,
 * long, String, String, String) parameter list, and rewriteFactoryArgs then edits the argument
 * array in place, so the change only counts if the caller passes that same array on.
 * populateVideoItemFields runs later on the built object: it first writes fixed-name fields when
 * the class name ends in VideoMediaItem, then scans every instance field up the class chain by
 * type and name. Values that are already set are kept, and a failure on one field is swallowed
 * without stopping the rest.
 */
package io.github.Fentatia.wechat.picker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/**
 * Helpers for patching WeChat video media-item bootstrap state.
 */
public final class VideoMediaItemPatch {
    private VideoMediaItemPatch() {}

    /**
     * Matches exact primitive and String classes only, so boxed Integer or Long parameters do not
     * match, and a null array returns false.
     */
    public static boolean isFactorySignature(Class<?>[] params) {
        return params != null && params.length == 5
            && params[0] == int.class
            && params[1] == long.class
            && params[2] == String.class
            && params[3] == String.class
            && params[4] == String.class;
    }

    /** Rewrites factory args to a video item; returns the registered metadata when the path matched. */
    public static VideoRegistry.VideoMeta rewriteFactoryArgs(Object[] args) {
        // With fewer than five args or a non-String path, the array is left untouched and null
        // tells the caller nothing matched.
        if (args == null || args.length < 5 || !(args[2] instanceof String)) return null;
        String origPath = (String) args[2];
        VideoRegistry.VideoMeta meta = VideoRegistry.get(origPath);
        if (meta == null) return null;
        // The first argument is forced to 2 only when it is a boxed Integer; null or another type
        // is left as it is.
        if (args[0] instanceof Integer && ((Integer) args[0]).intValue() != 2) args[0] = 2;
        // Only a zero id is replaced; registry ids count down from -1001, so the substitute is
        // always negative.
        if (args[1] instanceof Long && ((Long) args[1]).longValue() == 0L) {
            args[1] = meta.syntheticId;
        }
        String thumb = args[3] instanceof String ? (String) args[3] : null;
        // The thumbnail is replaced only when it is missing, empty or equal to the media path
        // itself, so a distinct thumbnail from the caller wins.
        if (meta.thumbPath != null && !meta.thumbPath.isEmpty()
            && (thumb == null || thumb.isEmpty() || thumb.equals(origPath))) {
            args[3] = meta.thumbPath;
        }
        String mime = args[4] instanceof String ? (String) args[4] : null;
        if (mime == null || mime.isEmpty() || mime.toLowerCase(Locale.US).startsWith("image/")) {
            args[4] = meta.mimeType;
        }
        return meta;
    }

    /**
     * Lookup-only variant: it needs just three args and never modifies the array.
     */
    public static VideoRegistry.VideoMeta findRegisteredVideo(Object[] args) {
        if (args == null || args.length < 3 || !(args[2] instanceof String)) return null;
        return VideoRegistry.get((String) args[2]);
    }

    /** Fills int/long/string bootstrap fields; preserves values already filled by WeChat. */
    public static void populateVideoItemFields(Object item, VideoRegistry.VideoMeta meta) {
        if (item == null || meta == null) return;
        Class<?> itemClass = item.getClass();
        // Fixed-name fields are tried only on classes whose name ends with VideoMediaItem; the
        // generic scan below runs for every class.
        boolean isWeChatVideoItem = itemClass.getName().endsWith("VideoMediaItem");
        if (isWeChatVideoItem) populateWeChatVideoFields(item, itemClass, meta);
        // Walks from the runtime class up to, but not including, Object, so private fields
        // declared in superclasses are reached too.
        for (Class<?> type = itemClass;
             type != null && type != Object.class;
             type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                String name = field.getName().toLowerCase(Locale.US);
                // Each field gets its own try, so an inaccessible field is skipped without ending
                // the scan.
                try {
                    if (field.getType() == int.class) {
                        field.setAccessible(true);
                        int current = field.getInt(item);
                        // Any positive value counts as already filled and is kept; zero or
                        // negative counts as unset.
                        if (current > 0) continue;
                        // Only the first matching keyword applies, in the order duration, width,
                        // height. A duration above Integer.MAX_VALUE ms is clamped, e.g.
                        // 3000000000 becomes 2147483647.
                        if (name.contains("duration") && meta.durationMs > 0L) {
                            field.setInt(item, (int) Math.min(meta.durationMs, Integer.MAX_VALUE));
                        } else if (name.contains("width") && meta.width > 0) {
                            field.setInt(item, meta.width);
                        } else if (name.contains("height") && meta.height > 0) {
                            field.setInt(item, meta.height);
                        }
                    } else if (field.getType() == long.class
                        && name.contains("duration") && meta.durationMs > 0L) {
                        field.setAccessible(true);
                        if (field.getLong(item) <= 0L) field.setLong(item, meta.durationMs);
                    } else if (field.getType() == String.class && name.contains("mime")) {
                        field.setAccessible(true);
                        Object current = field.get(item);
                        if (current == null || String.valueOf(current).isEmpty()) {
                            // Fields whose name contains audio get the audio track MIME when one
                            // is known; all others fall back from video track MIME to container
                            // MIME, so an audioMime field with no recorded audio track receives
                            // videoTrackMime.
                            String val = name.contains("audio") && meta.audioTrackMime != null
                                ? meta.audioTrackMime
                                : meta.videoTrackMime != null ? meta.videoTrackMime : meta.mimeType;
                            field.set(item, val);
                        }
                    }
                } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Looks fields up by exact name on the runtime class only, not on superclasses, and never
     * writes an empty or non-positive metadata value.
     */
    private static void populateWeChatVideoFields(
        Object item, Class<?> itemClass, VideoRegistry.VideoMeta meta) {
        if (meta.videoTrackMime != null && !meta.videoTrackMime.isEmpty()) {
            setStringIfEmpty(item, itemClass, "x", meta.videoTrackMime);
        }
        if (meta.audioTrackMime != null && !meta.audioTrackMime.isEmpty()) {
            setStringIfEmpty(item, itemClass, "y", meta.audioTrackMime);
        }
        if (meta.durationMs > 0L) {
            setIntIfUnset(item, itemClass, "z", (int) Math.min(meta.durationMs, Integer.MAX_VALUE));
        }
        if (meta.height > 0) setIntIfUnset(item, itemClass, "A", meta.height);
        if (meta.width > 0) setIntIfUnset(item, itemClass, "B", meta.width);
    }

    private static void setStringIfEmpty(
        Object item, Class<?> cls, String fieldName, String value) {
        try {
            Field f = cls.getDeclaredField(fieldName);
            // A field of the wrong type or a static field is ignored, and a missing field is
            // swallowed by the catch.
            if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) return;
            f.setAccessible(true);
            Object cur = f.get(item);
            if (cur == null || String.valueOf(cur).isEmpty()) f.set(item, value);
        } catch (Throwable ignored) {}
    }

    private static void setIntIfUnset(Object item, Class<?> cls, String fieldName, int value) {
        try {
            Field f = cls.getDeclaredField(fieldName);
            if (f.getType() != int.class || Modifier.isStatic(f.getModifiers())) return;
            f.setAccessible(true);
            // Uses the same unset rule as the generic scan: only zero or negative values are
            // overwritten.
            if (f.getInt(item) <= 0) f.setInt(item, value);
        } catch (Throwable ignored) {}
    }
}
