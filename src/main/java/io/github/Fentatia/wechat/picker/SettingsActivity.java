/*
 * Settings screen that binds four switches to the module preferences, saving each change at once
 * with apply. It also shows a log viewer backed by LogStore on the file from
 * LogCollectorProvider.logFile. The log status and preview are refreshed on create, on resume,
 * after the log switch changes and after clearing. Copy and share read the whole file again and
 * stop with a toast when it is empty.
 */
package io.github.Fentatia.wechat.picker;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Settings screen with the module's switches and a diagnostic log viewer.
 */
public class SettingsActivity extends Activity {
    private TextView logStatus;
    private TextView logPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // This must come before the banner below: openPrefs sets worldReadable as a side effect,
        // and that flag picks the ready or private status text.
        SharedPreferences prefs = openPrefs();

        ((TextView) findViewById(R.id.version_text)).setText(versionLabel());

        boolean ready = worldReadable;
        ((TextView) findViewById(R.id.status_banner)).setText(
                ready ? R.string.status_ready : R.string.status_private);

        Switch replace = findViewById(R.id.switch_replace);
        Switch button = findViewById(R.id.switch_button);
        Switch raw = findViewById(R.id.switch_raw);
        Switch log = findViewById(R.id.switch_log);

        // Initial states use the same defaults as ModulePrefs.from, so the switches match what the
        // hook reads when a key is missing.
        replace.setChecked(prefs.getBoolean(ModulePrefs.KEY_REPLACE, true));
        button.setChecked(prefs.getBoolean(ModulePrefs.KEY_BUTTON, true));
        raw.setChecked(prefs.getBoolean(ModulePrefs.KEY_RAW, false));
        log.setChecked(prefs.getBoolean(ModulePrefs.KEY_LOG, false));

        // Listeners are attached after setChecked, so restoring the saved state doesn't write it
        // back.
        replace.setOnCheckedChangeListener(saver(prefs, ModulePrefs.KEY_REPLACE));
        button.setOnCheckedChangeListener(saver(prefs, ModulePrefs.KEY_BUTTON));
        raw.setOnCheckedChangeListener(saver(prefs, ModulePrefs.KEY_RAW));
        // The log switch saves like the others. When it is turned on, it also writes a header line
        // with the version label to the log file before refreshing the viewer.
        log.setOnCheckedChangeListener((buttonView, checked) -> {
            prefs.edit().putBoolean(ModulePrefs.KEY_LOG, checked).apply();
            if (checked) {
                LogStore.append(LogCollectorProvider.logFile(this),
                        "=== 診斷日誌已開啟 (" + versionLabel() + ") ===");
            }
            refreshLogUi();
        });

        // These fields are assigned only here; until then refreshLogUi returns early.
        logStatus = findViewById(R.id.log_status);
        logPreview = findViewById(R.id.log_preview);
        Button copyBtn = findViewById(R.id.btn_copy_log);
        Button shareBtn = findViewById(R.id.btn_share_log);
        Button clearBtn = findViewById(R.id.btn_clear_log);
        copyBtn.setOnClickListener(v -> copyLogs());
        shareBtn.setOnClickListener(v -> shareLogs());
        clearBtn.setOnClickListener(v -> {
            LogStore.clear(LogCollectorProvider.logFile(this));
            refreshLogUi();
            Toast.makeText(this, "已清除日誌", Toast.LENGTH_SHORT).show();
        });

        refreshLogUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshLogUi();
    }

    private void refreshLogUi() {
        if (logStatus == null || logPreview == null) return;
        String content = LogStore.readAll(LogCollectorProvider.logFile(this));
        int lines = LogStore.lineCount(content);
        logStatus.setText("已記錄 " + lines + " 行");
        if (content.isEmpty()) {
            logPreview.setText(R.string.log_empty);
        } else {
            // The preview shows only the last 14 lines; copy and share use the full content.
            logPreview.setText(tailLines(content, 14));
        }
    }

    private void copyLogs() {
        String content = LogStore.readAll(LogCollectorProvider.logFile(this));
        if (content.isEmpty()) {
            Toast.makeText(this, "目前沒有可複製的日誌", Toast.LENGTH_SHORT).show();
            return;
        }
        // When the clipboard service is null, nothing is copied and no toast is shown.
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText("WeChatSysPicker Logs", content));
            Toast.makeText(this, "已複製 " + LogStore.lineCount(content) + " 行日誌", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareLogs() {
        String content = LogStore.readAll(LogCollectorProvider.logFile(this));
        if (content.isEmpty()) {
            Toast.makeText(this, "目前沒有可分享的日誌", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "WeChatSysPicker 診斷日誌");
        share.putExtra(Intent.EXTRA_TEXT, content);
        // A chooser is shown, so the user picks the target app each time.
        startActivity(Intent.createChooser(share, "分享診斷日誌"));
    }

    private static String tailLines(String content, int max) {
        String[] lines = content.split("\n");
        if (lines.length <= max) return content.trim();
        StringBuilder sb = new StringBuilder();
        for (int i = lines.length - max; i < lines.length; i++) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(lines[i]);
        }
        return sb.toString();
    }

    /**
     * Plain save listener for the switches that have no side effect beyond the stored flag.
     */
    private CompoundButton.OnCheckedChangeListener saver(SharedPreferences prefs, String key) {
        return (buttonView, checked) -> prefs.edit().putBoolean(key, checked).apply();
    }

    /** Whether the prefs file could be opened world-readable for the hook. */
    private boolean worldReadable;

    /**
     * Tries world-readable mode first so the hook process can read the file. On platforms that
     * reject that mode with SecurityException, it falls back to private mode and records the
     * result in worldReadable.
     */
    private SharedPreferences openPrefs() {
        try {
            @SuppressWarnings("deprecation")
            SharedPreferences prefs = getSharedPreferences(ModulePrefs.NAME, MODE_WORLD_READABLE);
            worldReadable = true;
            return prefs;
        } catch (SecurityException e) {
            worldReadable = false;
            return getSharedPreferences(ModulePrefs.NAME, MODE_PRIVATE);
        }
    }

    /**
     * Falls back to the host package text alone if the package lookup throws. A null versionName
     * prints as "null".
     */
    private String versionLabel() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return "版本 " + info.versionName + "  ·  com.tencent.mm";
        } catch (Throwable t) {
            return "com.tencent.mm";
        }
    }
}
