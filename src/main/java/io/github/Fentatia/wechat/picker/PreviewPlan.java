/*
 * Bundles image and video paths into one preview list with a start index, images first. from
 * dedupes each list separately, so a path found in both lists appears twice in previewPaths.
 */
package io.github.Fentatia.wechat.picker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PreviewPlan {
    public static final String CLASS_NAME = "com.tencent.mm.plugin.gallery.ui.ImagePreviewUI";

    public final List<String> images;
    public final List<String> videos;
    public final List<String> previewPaths;
    public final int index;
    public final boolean isPreviewPhoto;

    public PreviewPlan(List<String> images, List<String> videos, List<String> previewPaths, int index) {
        this.images = images;
        this.videos = videos;
        this.previewPaths = previewPaths;
        this.index = index;
        // At construction isPreviewPhoto is always the opposite of hasVideos(): it is true for a
        // null or empty video list.
        this.isPreviewPhoto = videos == null || videos.isEmpty();
    }

    public boolean hasVideos() {
        return videos != null && !videos.isEmpty();
    }

    public static PreviewPlan from(List<String> images, List<String> videos) {
        List<String> safeImages = copy(images);
        List<String> safeVideos = copy(videos);
        List<String> previewPaths = new ArrayList<>();
        previewPaths.addAll(safeImages);
        previewPaths.addAll(safeVideos);
        return new PreviewPlan(
                safeImages,
                safeVideos,
                Collections.unmodifiableList(previewPaths),
                0);
    }

    private static List<String> copy(List<String> values) {
        List<String> safe = new ArrayList<>();
        if (values == null) return safe;
        for (String value : values) {
            // Order of first occurrence is kept. For example, [a, "", a, b, null] becomes [a, b].
            if (value != null && !value.isEmpty() && !safe.contains(value)) {
                safe.add(value);
            }
        }
        return safe;
    }
}
