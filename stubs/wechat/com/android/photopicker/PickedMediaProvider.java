/*
 * Stand-in for the photo picker's side (no picker app is on these machines): serves the picked
 * files by content:// URI with their type, display name and size.
 */
package com.android.photopicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PickedMediaProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.photopicker.media";
    private static final Map<String, String> TYPES = new ConcurrentHashMap<>();

    /** Stores a picked file and returns its URI. */
    public static Uri serve(Context context, String name, byte[] bytes, String mime) throws IOException {
        File file = new File(dir(context), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        TYPES.put(name, mime);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    private static File dir(Context context) {
        File dir = new File(context.getCacheDir(), "picked");
        dir.mkdirs();
        return dir;
    }

    private File file(Uri uri) {
        return new File(dir(getContext()), uri.getLastPathSegment());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return TYPES.get(uri.getLastPathSegment());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = file(uri);
        if (!file.isFile()) return null;
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(projection[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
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
