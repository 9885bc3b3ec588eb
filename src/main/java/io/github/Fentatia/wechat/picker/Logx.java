/*
 * Writes each message to logcat and the Xposed log and, when the module's record-logs preference
 * is on, also sends a timestamped copy to the module's log collector provider. The preference is
 * cached in two volatile fields and reloaded at most once per refresh interval, so most calls to
 * i() do not load preferences. Forwarding runs on one daemon thread, so lines reach the provider
 * in call order and the caller never waits on the provider.
 */
package io.github.Fentatia.wechat.picker;

import android.app.AndroidAppHelper;
import android.app.Application;
import android.os.Bundle;

import de.robv.android.xposed.XposedBridge;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Logs to logcat and Xposed; optionally forwards lines to the module's log collector. */
final class Logx {
    static final String TAG = "WeChatSysPicker";
    private static final long PREF_REFRESH_MS = 2_000L;

    // Single daemon thread that forwards log lines to the module.
    private static final ExecutorService LOG_IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG + "-Log");
        t.setDaemon(true);
        return t;
    });

    private static volatile long lastCheckMs = 0L;
    private static volatile boolean recordEnabled = false;

    private Logx() {
    }

    /**
     * Each sink has its own try block, so a failure in one still lets the others run.
     */
    static void i(String msg) {
        try {
            android.util.Log.i(TAG, msg);
        } catch (Throwable ignored) {
        }

        try {
            XposedBridge.log(TAG + ": " + msg);
        } catch (Throwable ignored) {
        }

        if (isRecordingEnabled()) {
            forwardToModule(msg);
        }
    }

    /** Refreshed roughly every {@link #PREF_REFRESH_MS}. */
    private static boolean isRecordingEnabled() {
        long now = System.currentTimeMillis();
        // The first call always reloads because lastCheckMs starts at 0; after a load at t=0,
        // calls at 1500 ms reuse the cached flag and a call at 2500 ms reloads it.
        if (now - lastCheckMs > PREF_REFRESH_MS) {
            lastCheckMs = now;
            try {
                recordEnabled = ModulePrefs.load().recordLogs;
            } catch (Throwable ignored) {
                // A failed load turns forwarding off until the next refresh.
                recordEnabled = false;
            }
        }
        return recordEnabled;
    }

    /** Fire and forget: the line is sent to the log collector on the log thread. */
    private static void forwardToModule(String msg) {
        // The timestamp is taken on the calling thread, so it records when the message was logged
        // rather than when the log thread sends it.
        String timestamp = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
                .format(new Date());
        String line = timestamp + " " + msg;

        LOG_IO.execute(() -> {
            try {
                Application app = AndroidAppHelper.currentApplication();
                // With no current application or resolver, the line is dropped.
                if (app == null || app.getContentResolver() == null) return;
                Bundle args = new Bundle();
                args.putString("line", line);
                app.getContentResolver().call(LogCollectorProvider.CONTENT_URI, "append", null, args);
            } catch (Throwable ignored) {
            }
        });
    }
}
