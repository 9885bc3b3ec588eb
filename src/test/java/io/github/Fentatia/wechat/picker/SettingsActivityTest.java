/*
 * Drives SettingsActivity under Robolectric. The first test launches it through the package's
 * launcher intent, checks the version, banner and switch defaults, then flips two switches and
 * expects both the stored preferences and ModulePrefs.load(), the hook's view, to follow. The
 * second sends lines through LogCollectorProvider's append call and checks the line count, the
 * previewed tail, copy, share and clear.
 */
package io.github.Fentatia.wechat.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Jobs 6 and 7: the settings screen from the launcher, and the diagnostic log. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<SettingsActivity> launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the package's launcher entry resolves to this activity; setup() then takes
        // it through create, start and resume.
        assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, launch).setup();
    }

    private static String text(SettingsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensSettingsAndSwitchesReachTheHook() {
        SettingsActivity activity = launch().get();
        assertTrue(text(activity, R.id.version_text).contains("1.0"));
        assertEquals(app.getString(R.string.status_private), text(activity, R.id.status_banner));

        Switch replace = activity.findViewById(R.id.switch_replace);
        Switch raw = activity.findViewById(R.id.switch_raw);
        assertTrue(replace.isChecked());
        assertFalse(raw.isChecked());
        replace.setChecked(false);
        raw.setChecked(true);
        // Read straight from the preferences file right after the change, so the switch is
        // expected to save at once.
        assertFalse(ModulePrefs.from(app.getSharedPreferences(ModulePrefs.NAME, Context.MODE_PRIVATE)).replacePicker);

        // load() takes no Context, so it sees the values as the hook does; showButton and
        // recordLogs were not touched and keep their defaults.
        ModulePrefs hook = ModulePrefs.load();
        assertFalse(hook.replacePicker);
        assertTrue(hook.showButton);
        assertTrue(hook.forceRaw);
        assertFalse(hook.recordLogs);
    }

    @Test
    public void hookLinesReachTheLogWhichTheScreenShowsCopiesSharesAndClears() throws Exception {
        ActivityController<SettingsActivity> controller = launch();
        SettingsActivity activity = controller.get();
        ((Switch) activity.findViewById(R.id.switch_log)).setChecked(true);
        File log = LogCollectorProvider.logFile(app);
        for (int i = 1; i <= 20; i++) {
            Bundle line = new Bundle();
            line.putString("line", "line " + i);
            app.getContentResolver().call(LogCollectorProvider.CONTENT_URI, "append", null, line);
        }
        String content = LogStore.readAll(log);
        // Pausing and resuming makes the screen reload its status and preview from the file.
        controller.pause().resume();
        assertEquals("已記錄 " + LogStore.lineCount(content) + " 行", text(activity, R.id.log_status));
        String preview = text(activity, R.id.log_preview);
        assertEquals(14, preview.split("\n").length);
        assertTrue(preview.startsWith("line 7\n") && preview.endsWith("line 20"));

        // Copy and share carry the whole log, not just the previewed lines.
        activity.findViewById(R.id.btn_copy_log).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(content, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.btn_share_log).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(content, share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.btn_clear_log).performClick();
        // Clearing deletes the file, so the preview falls back to the log_empty string.
        assertFalse(log.exists());
        assertEquals(app.getString(R.string.log_empty), text(activity, R.id.log_preview));

        // The hook re-reads the switch at most every two seconds.
        Hosts.await(() -> {
            // Each evaluation of the condition logs a fresh line before checking, so a line sent
            // while the hook still saw logging off is followed by another.
            Logx.i("hook line");
            return LogStore.readAll(log).contains("hook line");
        });
        controller.pause().resume();
        assertTrue(text(activity, R.id.log_preview).contains("hook line"));
    }
}
