/*
 * Hands a picker selection back to the host album activity in one of two ways: it returns the
 * selection as the album's result, or it merges the selection into the album's state and opens the
 * host image-preview screen. deliver reads signals from the album intent and the selection, and
 * DeliveryPolicy.decide picks the mode. The preview route first clears stale keys and merges
 * extras, then seeds the album's list fields by reflection, then starts the preview for a result.
 * Media item objects are built reflectively from the host's own classes by newMediaItem, which
 * both seedField and buildPreviewMediaItems use. Each route returns a short label naming the path
 * taken.
 */
package io.github.Fentatia.wechat.picker;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class GalleryHandoff {
    /**
     * Request code for the preview launch in openPreview; a result that arrives with this code
     * comes from that screen.
     */
    static final int PREVIEW_REQUEST = 24338;

    /**
     * Both preview keys are also listed in STALE_RESULT_KEYS, so they are cleared before each
     * merge and then set fresh by openPreview.
     */
    static final String EXTRA_PREVIEW_MEDIA_ITEMS = "preview_media_item_list";
    static final String EXTRA_PREVIEW_ALL = "preview_all";

    /**
     * Removed from the album intent before the selection is merged, and from the preview intent
     * before its extras are set, so keys left by an earlier delivery do not carry into the new
     * one. Keys the selection does carry are added back by the putExtras that follows each clear.
     */
    private static final String[] STALE_RESULT_KEYS = new String[] {
            "CropImage_OutputPath_List",
            "CropImage_OutputPath",
            "preview_image_list",
            "key_select_video_list",
            "key_select_mix_media_list",
            "K_SEGMENTVIDEOPATH",
            "KSightPath",
            "KSightThumbPath",
            "sight_md5",
            EXTRA_PREVIEW_MEDIA_ITEMS,
            EXTRA_PREVIEW_ALL,
            "key_select_image_list",
            "isPreviewPhoto",
            "wechat_sys_picker_result"
    };

    private GalleryHandoff() {}

    /**
     * Passes no LaunchOptions, so the max count comes from the album intent's max_select_count
     * extra, or 9 by default.
     */
    public static String deliver(Activity album, Intent selection) {
        return deliver(album, null, selection);
    }

    public static String deliver(Activity album, LaunchOptions launch, Intent selection) {
        // A null album or null selection returns "none" without touching either object.
        if (album == null || selection == null) return "none";
        // Stripped up front because the album intent, the direct result and the preview all copy
        // the selection's extras.
        selection.removeExtra("wechat_sys_picker_result");

        ComponentName callingActivity = album.getCallingActivity();
        String callingClass = callingActivity == null ? null : callingActivity.getClassName();
        Intent intent = album.getIntent();
        // Gives -1 when there is no album intent or no query_source_type extra.
        int querySource = intent == null ? -1 : intent.getIntExtra("query_source_type", -1);
        boolean hasScanExtra = detectScanExtra(intent);
        boolean hasChatTarget = hasChatTarget(intent, selection);
        // LaunchOptions.maxCount wins when given; otherwise the album intent's extra is used,
        // defaulting to 9. For example, launch null with max_select_count 1 gives 1, and launch
        // null with no intent gives 9.
        int maxSelectCount = launch != null ? launch.maxCount
                : intent == null ? 9 : intent.getIntExtra("max_select_count", 9);
        List<String> videoPaths = selection.getStringArrayListExtra("key_select_video_list");
        // The last argument is true only when the selection carries a non-empty video list.
        DeliveryPolicy.Mode mode = DeliveryPolicy.decide(callingActivity != null, callingClass,
                querySource, hasScanExtra, hasChatTarget, maxSelectCount,
                videoPaths != null && !videoPaths.isEmpty());
        Logx.i("delivery policy=" + mode + " calling=" + callingClass
                + " source=" + querySource + " scanExtra=" + hasScanExtra
                + " chat=" + hasChatTarget + " max=" + maxSelectCount
                + " videos=" + (videoPaths == null ? 0 : videoPaths.size())
                + " dataUri=" + selection.getData());

        // Direct mode sets a copy of the selection as the album's OK result and finishes the
        // album, leaving the album intent untouched.
        if (mode == DeliveryPolicy.Mode.DIRECT_RESULT) {
            Intent result = new Intent(selection);
            result.removeExtra("wechat_sys_picker_result");
            album.setResult(Activity.RESULT_OK, result);
            album.finish();
            return "direct-result";
        }

        // Merge the selection into the album intent, seed the album's own lists,
        // then open WeChat's ImagePreviewUI for the picked paths.
        if (intent != null) {
            // The clear must come first because putExtras only adds or overwrites. Without it, a
            // video list from an earlier pick would survive a new pick that holds only images.
            clearStaleResultExtras(intent);
            intent.putExtras(selection);
            Logx.i("album intent keys=" + extraKeys(intent));
        }
        // Seeding runs whether or not the preview opens, so when openPreview returns false the
        // album still holds the picked paths.
        int seeded = seedSelection(album, selection);
        Logx.i("delivery seededLists=" + seeded);
        if (openPreview(album, selection)) {
            return "image-preview";
        }

        Logx.i("delivery preview unavailable; album left open with seeded paths");
        return "seeded-album";
    }

    /**
     * Returns the extra keys joined by commas, in the Bundle's key-set order, or an empty string
     * when the intent or its extras are null.
     */
    public static String extraKeys(Intent intent) {
        if (intent == null || intent.getExtras() == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String key : intent.getExtras().keySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(key);
        }
        return sb.toString();
    }

    /**
     * Returns true when any key containing scan, qbar or ocr (case-insensitive) holds Boolean
     * true, a non-empty String or a positive Integer. False, empty strings, zero and other value
     * types never count. For example, "KEY_SCAN_MODE" set to Integer 2 gives true, and set to 0
     * gives false.
     */
    private static boolean detectScanExtra(Intent intent) {
        if (intent == null || intent.getExtras() == null) return false;
        Bundle extras = intent.getExtras();
        for (String key : extras.keySet()) {
            if (key == null) continue;
            String lower = key.toLowerCase(Locale.US);
            if (!lower.contains("scan") && !lower.contains("qbar") && !lower.contains("ocr")) continue;
            Object value = extras.get(key);
            if (Boolean.TRUE.equals(value)) return true;
            if (value instanceof String && !((String) value).isEmpty()) return true;
            if (value instanceof Integer && (Integer) value > 0) return true;
        }
        return false;
    }

    /**
     * For each of the four keys the selection is checked before the album intent; a non-empty
     * string in either one counts as a chat target.
     */
    private static boolean hasChatTarget(Intent intent, Intent resultIntent) {
        String[] keys = new String[] {"GalleryUI_ToUser", "to_user", "toUser", "Chat_User"};
        for (String key : keys) {
            if (hasNonEmptyString(resultIntent, key) || hasNonEmptyString(intent, key)) return true;
        }
        return false;
    }

    /**
     * A null intent, a missing key, a non-String value (getStringExtra returns null for it) or an
     * empty string all give false.
     */
    private static boolean hasNonEmptyString(Intent intent, String key) {
        if (intent == null) return false;
        String value = intent.getStringExtra(key);
        return value != null && !value.isEmpty();
    }

    private static void clearStaleResultExtras(Intent intent) {
        if (intent == null) return;
        for (String key : STALE_RESULT_KEYS) intent.removeExtra(key);
    }

    /**
     * Open WeChat's ImagePreviewUI for the picker-selected paths only.
     */
    private static boolean openPreview(Activity album, Intent selection) {
        // PreviewPlan.from supplies the ordered preview paths, the image and video splits, the
        // start index and the isPreviewPhoto flag, built from the cropped image list and the video
        // list.
        PreviewPlan plan = PreviewPlan.from(
                selection.getStringArrayListExtra("CropImage_OutputPath_List"),
                selection.getStringArrayListExtra("key_select_video_list"));
        // With no previewable paths nothing is launched, and deliver reports the seeded album
        // instead.
        if (plan.previewPaths.isEmpty()) return false;

        ArrayList<Parcelable> mediaItems = buildPreviewMediaItems(
                album.getClassLoader(),
                plan);
        // The same item list goes to GalleryCoreBridge.seed and into the preview extras below;
        // both steps are skipped when no item could be built, for example when the MediaItem class
        // fails to load.
        if (!mediaItems.isEmpty()) GalleryCoreBridge.seed(album.getClassLoader(), mediaItems);
        Intent preview = new Intent();
        preview.setClassName(
                "com.tencent.mm",
                "com.tencent.mm.plugin.gallery.ui.ImagePreviewUI");
        // Extras are layered in order: album intent extras, then the stale-key clear, then the
        // selection, then the explicit keys below, so a later put overrides an earlier one for any
        // shared key.
        if (album.getIntent() != null && album.getIntent().getExtras() != null) {
            preview.putExtras(album.getIntent().getExtras());
        }
        clearStaleResultExtras(preview);
        preview.putExtras(selection);
        preview.putStringArrayListExtra("preview_image_list",
                new ArrayList<>(plan.previewPaths));
        if (!mediaItems.isEmpty()) {
            preview.putParcelableArrayListExtra(
                    EXTRA_PREVIEW_MEDIA_ITEMS, mediaItems);
        }
        // Set after the selection merge, so any preview_all value copied from the album or the
        // selection is overwritten with false.
        preview.putExtra(EXTRA_PREVIEW_ALL, false);
        // These lists are only put when non-empty, so an empty plan list leaves whatever the
        // merged selection held under that key.
        if (!plan.images.isEmpty()) {
            preview.putStringArrayListExtra("key_select_image_list",
                    new ArrayList<>(plan.images));
        }
        if (plan.hasVideos()) {
            preview.putStringArrayListExtra("key_select_video_list",
                    new ArrayList<>(plan.videos));
        }
        // The same start index is written under both preview_image_index and preview_position.
        preview.putExtra("preview_image_index", plan.index);
        preview.putExtra("preview_position", plan.index);
        preview.putExtra("isPreviewPhoto", plan.isPreviewPhoto);
        preview.removeExtra("wechat_sys_picker_result");
        // Any failure to start the preview is caught and reported as false, so deliver falls back
        // to the seeded album.
        try {
            album.startActivityForResult(preview, PREVIEW_REQUEST);
            Logx.i("delivery opened com.tencent.mm.plugin.gallery.ui.ImagePreviewUI"
                    + " images=" + plan.images.size()
                    + " videos=" + plan.videos.size()
                    + " mediaItems=" + mediaItems.size()
                    + " isPreviewPhoto=" + plan.isPreviewPhoto
                    + " waiting for user send");
            return true;
        } catch (Throwable t) {
            Logx.i("delivery image-preview failed: " + t);
            return false;
        }
    }

    /**
     * Returns an empty list when the loader or plan is null or the MediaItem class cannot load;
     * initialize=false means no static initializer runs during the lookup. Image items come first,
     * then video items. Null or non-Parcelable items are dropped, so the list can be shorter than
     * the plan.
     */
    private static ArrayList<Parcelable> buildPreviewMediaItems(
            ClassLoader cl, PreviewPlan plan) {
        ArrayList<Parcelable> items = new ArrayList<>();
        if (cl == null || plan == null) return items;
        Class<?> mediaItemClass;
        try {
            mediaItemClass = Class.forName(
                    "com.tencent.mm.plugin.gallery.model.GalleryItem$MediaItem",
                    false, cl);
        } catch (Throwable t) {
            Logx.i("could not load GalleryItem$MediaItem: " + t);
            return items;
        }
        // The class is passed to MediaItemHook.ensureHooked before any instance of it is built.
        MediaItemHook.ensureHooked(mediaItemClass);
        for (String path : plan.images) {
            Object item = newMediaItem(mediaItemClass, path, false);
            if (item instanceof Parcelable) items.add((Parcelable) item);
        }
        for (String path : plan.videos) {
            Object item = newMediaItem(mediaItemClass, path, true);
            if (item instanceof Parcelable) items.add((Parcelable) item);
        }
        return items;
    }

    /**
     * Walks the activity's class and its superclasses up to, but not including, Activity, offering
     * each instance field to seedField. Returns the number of fields that took the paths. A
     * missing image or video list counts as empty.
     */
    static int seedSelection(Activity activity, Intent selection) {
        List<String> images = selection.getStringArrayListExtra("CropImage_OutputPath_List");
        List<String> videos = selection.getStringArrayListExtra("key_select_video_list");
        if (images == null) images = Collections.emptyList();
        if (videos == null) videos = Collections.emptyList();

        int seededFields = 0;
        for (Class<?> c = activity.getClass(); c != null && c != Activity.class && c != Object.class;
             c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                seededFields += seedField(activity, field, images, videos);
            }
        }
        return seededFields;
    }

    /**
     * Only fields whose declared generic type is a List with exactly one type argument qualify.
     * The paths are appended to the field's current list. A null non-final field receives a new
     * ArrayList, while a null final field or a non-List value is skipped. Element types other than
     * String or a media class return 0, and reflection failures are logged and count as 0.
     */
    private static int seedField(Activity activity, Field field,
                                 List<String> images, List<String> videos) {
        Type gt = field.getGenericType();
        if (!(gt instanceof ParameterizedType)) return 0;
        ParameterizedType pt = (ParameterizedType) gt;
        Type raw = pt.getRawType();
        if (!(raw instanceof Class<?>) || !List.class.isAssignableFrom((Class<?>) raw)) return 0;
        Type[] args = pt.getActualTypeArguments();
        if (args.length != 1) return 0;
        try {
            field.setAccessible(true);
            Object value = field.get(activity);
            List<Object> list;
            // The existing list is reused, so entries already in it stay ahead of the seeded ones.
            if (value instanceof List<?>) list = (List<Object>) value;
            else if (value == null && !Modifier.isFinal(field.getModifiers())) {
                list = new ArrayList<>();
                field.set(activity, list);
            } else return 0;

            // String lists get the raw paths, images before videos.
            if (args[0] == String.class) {
                addStrings(list, images);
                addStrings(list, videos);
                Logx.i("delivery seeded " + field.getName() + " strings=" + list.size());
                return 1;
            }

            // A type argument that is a wildcard or another generic type is not a Class, so it
            // falls through to 0.
            if (args[0] instanceof Class<?> && isMediaItem((Class<?>) args[0])) {
                Class<?> item = (Class<?>) args[0];
                MediaItemHook.ensureHooked(item);
                for (String p : images) addItem(list, item, p, false);
                for (String p : videos) addItem(list, item, p, true);
                Logx.i("delivery seeded " + field.getName() + " media=" + list.size());
                return 1;
            }
        } catch (Throwable t) {
            Logx.i("delivery seed failed " + field.getName() + ": " + t);
        }
        return 0;
    }

    /**
     * Matching is by name only, so any class whose name contains MediaItem or GalleryItem
     * qualifies.
     */
    private static boolean isMediaItem(Class<?> c) {
        String n = c.getName();
        return n.contains("MediaItem") || n.contains("GalleryItem");
    }

    /**
     * Skips null, empty and already-present paths, so seeding the same paths twice adds nothing
     * the second time.
     */
    private static void addStrings(List<Object> out, List<String> paths) {
        for (String p : paths) if (p != null && !p.isEmpty() && !out.contains(p)) out.add(p);
    }

    /**
     * Null or empty paths are skipped, and a null result from newMediaItem is dropped rather than
     * added.
     */
    private static void addItem(List<Object> out, Class<?> cls, String path, boolean video) {
        if (path == null || path.isEmpty()) return;
        Object item = newMediaItem(cls, path, video);
        if (item != null) out.add(item);
    }

    /**
     * Construct a {@code MediaItem} through a static
     * {@code (int, long, String, String, String)} factory, a matching
     * constructor, or a no-arg constructor, in that order.
     */
    static Object newMediaItem(Class<?> cls, String path, boolean video) {
        // This value is passed unchanged as the first argument to the factory or constructor.
        int type = video ? 2 : 1;
        // Only videos consult VideoRegistry. An image gets id 0, name equal to the path and an
        // empty mime. A video with no registry entry gets id 0, name equal to the path and mime
        // video/mp4. A video with an entry gets its synthetic id and mime, and uses its thumb path
        // as the name when that path is non-empty.
        VideoRegistry.VideoMeta meta = video ? VideoRegistry.get(path) : null;
        long syntheticId = meta != null ? meta.syntheticId : 0L;
        String name = (meta != null && meta.thumbPath != null && !meta.thumbPath.isEmpty())
                ? meta.thumbPath : path;
        String mime = video
                ? (meta != null ? meta.mimeType : "video/mp4")
                : "";

        // Try a static 5-arg factory first
        try {
            // The first static method with exactly (int, long, String, String, String) parameters
            // that returns this class or a subtype is used, and its result is returned even when
            // null.
            for (Method m : cls.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length != 5) continue;
                if (pt[0] != int.class || pt[1] != long.class
                        || pt[2] != String.class || pt[3] != String.class
                        || pt[4] != String.class) continue;
                if (!cls.isAssignableFrom(m.getReturnType())) continue;
                m.setAccessible(true);
                // For example, an image at /sdcard/a.jpg is built as (1, 0, "/sdcard/a.jpg",
                // "/sdcard/a.jpg", "").
                Object item = m.invoke(null, type, syntheticId, path, name, mime);
                // Video fields are patched from the registry only when both the metadata and the
                // item exist.
                if (video && meta != null && item != null) {
                    VideoMediaItemPatch.populateVideoItemFields(item, meta);
                }
                return item;
            }

            // Fall back to constructors (private OK via setAccessible). The most parameters go
            // first, so the five-argument one wins over the no-arg one whatever the declared order.
            Constructor<?>[] ctors = cls.getDeclaredConstructors();
            Arrays.sort(ctors, (a, b) -> b.getParameterTypes().length - a.getParameterTypes().length);
            // Constructors of any other arity are skipped; if none has the five matching
            // parameters or zero parameters, the method returns null.
            for (Constructor<?> ctor : ctors) {
                Class<?>[] pt = ctor.getParameterTypes();
                ctor.setAccessible(true);
                if (pt.length == 5
                        && pt[0] == int.class && pt[1] == long.class
                        && pt[2] == String.class && pt[3] == String.class
                        && pt[4] == String.class) {
                    Object item = ctor.newInstance(type, syntheticId, path, name, mime);
                    if (video && meta != null) VideoMediaItemPatch.populateVideoItemFields(item, meta);
                    return item;
                }
                // The no-arg form cannot take the path, so fillPathFields writes it into the new
                // item afterwards.
                if (pt.length == 0) {
                    Object item = ctor.newInstance();
                    fillPathFields(item, path);
                    if (video && meta != null) VideoMediaItemPatch.populateVideoItemFields(item, meta);
                    return item;
                }
            }
        } catch (Throwable t) {
            // One failure ends the whole search: the remaining constructors are not tried, and
            // null is returned.
            Logx.i("delivery media item failed: " + t);
        }
        return null;
    }

    /** Best-effort: put the path into every empty non-static String field. */
    private static void fillPathFields(Object item, String path) throws IllegalAccessException {
        // Only fields declared on the item's own class are touched, not inherited ones, and fields
        // that already hold a non-empty value keep it.
        for (Field f : item.getClass().getDeclaredFields()) {
            if (f.getType() != String.class || Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            Object v = f.get(item);
            if (v == null || String.valueOf(v).isEmpty()) f.set(item, path);
        }
    }
}
