/*
 * Holds the picker's launch limits (maximum selection count, media type code and raw-send flag)
 * together with string extras to pass through, and from turns the raw extra values into these
 * fields.
 */
package io.github.Fentatia.wechat.picker;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Immutable launch policy derived from WeChat's picker intent extras. */
public final class LaunchOptions {
    /**
     * These are the only three codes normalizeMedia can return.
     */
    public static final int IMAGE = 1;
    public static final int VIDEO = 2;
    public static final int BOTH = 3;

    public final int maxCount;
    public final int mediaType;
    public final boolean sendRaw;
    /**
     * Unmodifiable when built through from; the public constructor stores whatever map it is
     * given.
     */
    public final Map<String, String> passthrough;

    public LaunchOptions(int maxCount, int mediaType, boolean sendRaw,
                         Map<String, String> passthrough) {
        this.maxCount = maxCount;
        this.mediaType = mediaType;
        this.sendRaw = sendRaw;
        this.passthrough = passthrough;
    }

    /** Build from explicit raw extras. */
    public static LaunchOptions from(boolean hasMax, int max, boolean hasMediaType, int media,
                                     boolean hasCompress, boolean compressIntent,
                                     boolean sendRawExtra, boolean forceSendRaw,
                                     Map<String, String> extras) {
        // A present, positive max is capped at 100; otherwise 9 is used. For example, 250 gives
        // 100, while 0 or an absent extra gives 9.
        int cappedMax = hasMax && max > 0 ? Math.min(max, 100) : 9;
        int mediaType = normalizeMedia(hasMediaType, media, cappedMax);
        // Raw is chosen when forced, when send_raw_img is set, or when the compress flag is
        // present and false; an absent compress flag alone never selects raw.
        boolean raw = forceSendRaw || sendRawExtra || (hasCompress && !compressIntent);
        Map<String, String> pass = new LinkedHashMap<>();
        if (extras != null) pass.putAll(extras);
        return new LaunchOptions(cappedMax, mediaType, raw, Collections.unmodifiableMap(pass));
    }

    /**
     * An explicit code outside the three known ones becomes IMAGE only when it is 0, and BOTH
     * otherwise. With no code, a max of 1 or less means IMAGE. For example, code 7 gives BOTH, and
     * no code with max 1 gives IMAGE.
     */
    static int normalizeMedia(boolean hasMediaType, int media, int maxCount) {
        if (hasMediaType) {
            if (media == IMAGE || media == VIDEO || media == BOTH) return media;
            return media == 0 ? IMAGE : BOTH;
        }
        return maxCount <= 1 ? IMAGE : BOTH;
    }
}
