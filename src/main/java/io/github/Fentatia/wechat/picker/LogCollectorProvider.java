/*
 * Lets the hook, running in another process, write lines into the module's own files: a call with
 * method "append" hands the bundle's "line" string to LogStore.append on logFile. Each other
 * provider operation returns null or zero.
 */
package io.github.Fentatia.wechat.picker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

/**
 * Receives the hook's log lines from the host process and appends them to the module's own log
 * file. Only call("append") does anything.
 */
public class LogCollectorProvider extends ContentProvider {
    /**
     * The authority is the module's package followed by ".logs".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + ModulePrefs.PKG + ".logs");

    public static File logFile(Context context) {
        // The same path the settings screen reads, under logs/ in the app's private files
        // directory.
        return new File(context.getFilesDir(), "logs/diagnostic.log");
    }

    @Override
    public boolean onCreate() {
        // Returns true because there is nothing to set up; the file path is worked out on each
        // call.
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Null extras are ignored; a bundle without "line" still reaches LogStore.append, with
        // null.
        if ("append".equals(method) && extras != null) {
            LogStore.append(logFile(getContext()), extras.getString("line"));
        }
        // Always returns null, so the caller gets no confirmation that the line was stored.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
