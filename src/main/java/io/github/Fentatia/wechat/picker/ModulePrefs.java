/*
 * Holds the four module switches as an immutable snapshot and builds that snapshot from shared
 * preferences. load reads the module's file through XSharedPreferences and falls back to defaults
 * when the file can't be read or anything throws. from applies the same per-key defaults as
 * defaults(), so a missing key and a missing file give the same values.
 */
package io.github.Fentatia.wechat.picker;

import android.content.SharedPreferences;

import de.robv.android.xposed.XSharedPreferences;

/**
 * Preferences shared between the module (host process) and the settings
 * activity (module process), read from the host via XSharedPreferences.
 */
public final class ModulePrefs {
    public static final String PKG = "io.github.exampleuser.wechat.picker";
    public static final String NAME = "config";

    public static final String KEY_REPLACE = "replace_picker";
    public static final String KEY_BUTTON = "show_button";
    public static final String KEY_RAW = "force_raw";
    public static final String KEY_LOG = "record_logs";

    public final boolean replacePicker;
    public final boolean showButton;
    public final boolean forceRaw;
    public final boolean recordLogs;

    /**
     * The three-argument form leaves recordLogs off.
     */
    public ModulePrefs(boolean replacePicker, boolean showButton, boolean forceRaw) {
        this(replacePicker, showButton, forceRaw, false);
    }

    public ModulePrefs(boolean replacePicker, boolean showButton, boolean forceRaw, boolean recordLogs) {
        this.replacePicker = replacePicker;
        this.showButton = showButton;
        this.forceRaw = forceRaw;
        this.recordLogs = recordLogs;
    }

    public static ModulePrefs defaults() {
        return new ModulePrefs(true, true, false, false);
    }

    public static ModulePrefs load() {
        try {
            XSharedPreferences prefs = new XSharedPreferences(PKG, NAME);
            // When canRead is false, defaults are returned rather than whatever an unreadable file
            // would load.
            if (!prefs.getFile().canRead()) {
                return defaults();
            }
            // reload re-reads the file, so the snapshot reflects the latest saved values.
            prefs.reload();
            return from(prefs);
        } catch (Throwable t) {
            return defaults();
        }
    }

    public static ModulePrefs from(SharedPreferences prefs) {
        return new ModulePrefs(
                prefs.getBoolean(KEY_REPLACE, true),
                prefs.getBoolean(KEY_BUTTON, true),
                prefs.getBoolean(KEY_RAW, false),
                prefs.getBoolean(KEY_LOG, false));
    }
}
