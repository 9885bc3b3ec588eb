/*
 * Chooses how picked media is handed back. A scan context, meaning an explicit extra, a scan-like
 * caller class name or a listed source type, gets a direct result. So does a single-pick request
 * from a calling activity with no chat target and no videos. Every other case goes through image
 * preview.
 */
package io.github.Fentatia.wechat.picker;

import java.util.Locale;

public final class DeliveryPolicy {
    private DeliveryPolicy() {}

    public enum Mode {
        DIRECT_RESULT,
        IMAGE_PREVIEW
    }

    private static final int[] SCAN_SOURCE_TYPES = {11, 14, 20, 21, 32, 34};

    public static Mode decide(boolean hasCallingActivity, String callingClassName, int querySourceType,
                              boolean hasScanExtra, boolean hasChatTarget, int maxSelectCount,
                              boolean hasVideos) {
        if (isScanContext(callingClassName, querySourceType, hasScanExtra)) {
            return Mode.DIRECT_RESULT;
        }
        // For example, a present caller with max 1, no chat target and no videos gives
        // DIRECT_RESULT, while max 9 or any video gives IMAGE_PREVIEW.
        if (hasCallingActivity && maxSelectCount <= 1 && !hasChatTarget && !hasVideos) {
            return Mode.DIRECT_RESULT;
        }
        return Mode.IMAGE_PREVIEW;
    }

    public static boolean isScanContext(String callingClassName, int querySourceType, boolean hasScanExtra) {
        if (hasScanExtra) return true;
        if (isScanClassName(callingClassName)) return true;
        for (int known : SCAN_SOURCE_TYPES) {
            if (querySourceType == known) return true;
        }
        return false;
    }

    static boolean isScanClassName(String className) {
        if (className == null || className.isEmpty()) return false;
        // Locale.US keeps lower-casing stable in every locale, so the substring checks are
        // case-insensitive.
        String lower = className.toLowerCase(Locale.US);
        return lower.contains("scan")
                || lower.contains("qbar")
                || lower.contains("ocr")
                || lower.contains("translate");
    }
}
