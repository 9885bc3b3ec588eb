/*
 * Turns a map of result extras into an Intent tagged with RESULT_MARKER, copying only ArrayList,
 * String and Boolean values and dropping every other type. It also sets the Intent data from the
 * first media path it finds.
 */
package io.github.Fentatia.wechat.picker;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

public final class ResultIntents {
    public static final String RESULT_MARKER = "wechat_sys_picker_result";

    private ResultIntents() {
    }

    public static Intent toIntent(Map<String, Object> extras) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_MARKER, true);
        if (extras == null) return intent;

        String firstPath = null;
        for (Map.Entry<String, Object> entry : extras.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof ArrayList) {
                @SuppressWarnings("unchecked")
                ArrayList<String> list = (ArrayList<String>) value;
                intent.putStringArrayListExtra(entry.getKey(), list);
                // Only the first non-empty list under one of the two path keys sets firstPath. A
                // CropImage_OutputPath string met later still overrides it, so the map's iteration
                // order decides between them.
                if (firstPath == null && !list.isEmpty()) {
                    if ("CropImage_OutputPath_List".equals(entry.getKey())
                            || "key_select_video_list".equals(entry.getKey())) {
                        firstPath = list.get(0);
                    }
                }
            } else if (value instanceof String) {
                intent.putExtra(entry.getKey(), (String) value);
                if ("CropImage_OutputPath".equals(entry.getKey())) {
                    firstPath = (String) value;
                }
            } else if (value instanceof Boolean) {
                intent.putExtra(entry.getKey(), (Boolean) value);
            }
        }

        if (firstPath != null && !firstPath.isEmpty()) {
            // The whole path is percent-encoded, so /sdcard/a b.jpg becomes %2Fsdcard%2Fa%20b.jpg,
            // a data value with no scheme.
            intent.setData(Uri.parse(Uri.encode(firstPath)));
        }
        return intent;
    }
}
