/*
 * Reads the picker extras from the launching intent and passes them to LaunchOptions.from, noting
 * for each one whether it was present so that defaults are applied there.
 */
package io.github.Fentatia.wechat.picker;

import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

/** Reads the launch options WeChat sends with the picker intent. */
public final class LaunchOptionsReader {
    private LaunchOptionsReader() {}

    /**
     * originalSelected is passed as forceSendRaw. A null intent counts as having no extras: max 9,
     * media 0, compress true and no passthrough entries.
     */
    public static LaunchOptions fromIntent(Intent intent, boolean originalSelected) {
        Map<String, String> pass = new LinkedHashMap<>();
        if (intent != null) {
            // Only non-empty string values under the WeChatResultContract.PASSTHROUGH keys are
            // copied, in that key order.
            for (String key : WeChatResultContract.PASSTHROUGH) {
                String value = intent.getStringExtra(key);
                if (value != null && !value.isEmpty()) pass.put(key, value);
            }
        }
        boolean hasMax = intent != null && intent.hasExtra("max_select_count");
        int max = intent == null ? 9 : intent.getIntExtra("max_select_count", 9);
        boolean hasMedia = intent != null && intent.hasExtra("query_media_type");
        int media = intent == null ? 0 : intent.getIntExtra("query_media_type", 0);
        boolean hasCompress = intent != null && intent.hasExtra("CropImage_Compress_Img");
        boolean compress = intent == null || intent.getBooleanExtra("CropImage_Compress_Img", true);
        boolean sendRaw = intent != null && intent.getBooleanExtra("send_raw_img", false);
        return LaunchOptions.from(hasMax, max, hasMedia, media, hasCompress, compress,
                sendRaw, originalSelected, pass);
    }
}
