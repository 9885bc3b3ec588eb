/*
 * Turns an ordered list of picked items into a map of WeChat extras keyed by the constants below.
 * build deduplicates image and video paths separately while keeping one combined selection order.
 * It writes the send-raw flags and non-empty passthrough values, then adds the image list keys,
 * the video list key, and either single-video sight keys or a mixed list, depending on what was
 * picked. It returns null when no usable path remains.
 */
package io.github.Fentatia.wechat.picker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Builds the WeChat extras bundle for a picker result.
 */
public final class WeChatResultContract {
    public static final String SEND_RAW = "send_raw_img";
    public static final String COMPRESS = "CropImage_Compress_Img";
    public static final String IS_TAKE_PHOTO = "isTakePhoto";
    public static final String PREVIEW_LIST = "preview_image_list";
    public static final String CROP_LIST = "CropImage_OutputPath_List";
    public static final String CROP_SINGLE = "CropImage_OutputPath";
    public static final String VIDEO_LIST = "key_select_video_list";
    public static final String MIX_LIST = "key_select_mix_media_list";
    public static final String SEG_VIDEO = "K_SEGMENTVIDEOPATH";
    public static final String SIGHT_PATH = "KSightPath";
    public static final String SIGHT_THUMB = "KSightThumbPath";
    public static final String SIGHT_MD5 = "sight_md5";
    public static final String QUERY_MEDIA = "query_media_type";
    public static final String MAX_SELECT = "max_select_count";

    /** WeChat Intent extra keys that may be passed through to the result. */
    public static final String[] PASSTHROUGH = {
        "GalleryUI_ToUser", "GalleryUI_FromUser", "to_user", "toUser", "from_user", "Chat_User"
    };

    private WeChatResultContract() {}

    /**
     * One picked entry; thumbPath and md5 are read only when the result is a single video.
     */
    public static final class Item {
        public final boolean video;
        public final String path;
        public final String thumbPath;
        public final String md5;

        public Item(boolean video, String path, String thumbPath, String md5) {
            this.video = video;
            this.path = path;
            this.thumbPath = thumbPath;
            this.md5 = md5;
        }
    }

    public static Map<String, Object> build(
        List<Item> items,
        boolean sendRaw,
        Map<String, String> passthrough) {
        if (items == null || items.isEmpty()) return null;

        LinkedHashSet<String> images = new LinkedHashSet<>();
        LinkedHashSet<String> videos = new LinkedHashSet<>();
        ArrayList<String> ordered = new ArrayList<>();
        Item firstVideo = null;
        for (Item item : items) {
            // Null items and null or empty paths are dropped; a path repeated within one kind
            // keeps its first position, but a path picked as both image and video appears twice in
            // ordered.
            if (item == null || item.path == null || item.path.isEmpty()) continue;
            if (item.video) {
                if (videos.add(item.path)) {
                    ordered.add(item.path);
                    if (firstVideo == null) firstVideo = item;
                }
            } else if (images.add(item.path)) {
                ordered.add(item.path);
            }
        }
        if (images.isEmpty() && videos.isEmpty()) return null;
        // Sight keys are written only for exactly one distinct video with no images; two videos,
        // or a video plus images, get none.
        boolean pureVideo = videos.size() == 1 && images.isEmpty();
        Item singleVideo = pureVideo ? firstVideo : null;

        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put(IS_TAKE_PHOTO, Boolean.FALSE);
        // Compress and send-raw are always set to opposite values.
        extras.put(COMPRESS, !sendRaw);
        extras.put(SEND_RAW, sendRaw);

        if (passthrough != null) {
            for (Map.Entry<String, String> e : passthrough.entrySet()) {
                if (e.getValue() != null && !e.getValue().isEmpty()) {
                    // Passthrough entries come after the flags, so a coinciding key overwrites
                    // them; null or empty values are skipped.
                    extras.put(e.getKey(), e.getValue());
                }
            }
        }

        if (!images.isEmpty()) {
            ArrayList<String> imageList = new ArrayList<>(images);
            extras.put(CROP_LIST, imageList);
            // The preview gets its own copy so the two lists are not shared; the single crop path
            // is the first distinct image in selection order.
            extras.put(PREVIEW_LIST, new ArrayList<>(imageList));
            extras.put(CROP_SINGLE, imageList.get(0));
        }
        if (!videos.isEmpty()) {
            extras.put(VIDEO_LIST, new ArrayList<>(videos));
        }
        if (singleVideo != null) {
            extras.put(SEG_VIDEO, singleVideo.path);
            extras.put(SIGHT_PATH, singleVideo.path);
            if (singleVideo.thumbPath != null && !singleVideo.thumbPath.isEmpty()) {
                extras.put(SIGHT_THUMB, singleVideo.thumbPath);
            }
            if (singleVideo.md5 != null && !singleVideo.md5.isEmpty()) {
                extras.put(SIGHT_MD5, singleVideo.md5);
            }
        } else if (!images.isEmpty() && !videos.isEmpty()) {
            // The mixed list keeps the interleaved selection order, e.g. [img1, vid1, img2], and
            // is the ordered list itself, not a copy.
            extras.put(MIX_LIST, ordered);
        }
        return extras;
    }
}
