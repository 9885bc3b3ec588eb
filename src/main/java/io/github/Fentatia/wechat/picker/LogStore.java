/*
 * Appends text entries to a size-bounded log file, reads it back, deletes it and counts lines,
 * with one static lock serialising every file access within the process. When the file exceeds
 * MAX_BYTES before an append, it is rewritten to keep about the last TRIM_TO_BYTES, starting at a
 * line boundary. I/O errors are swallowed, so callers get no write, or an empty string, instead of
 * an exception.
 */
package io.github.Fentatia.wechat.picker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class LogStore {
    static final int MAX_BYTES = 512 * 1024;
    static final int TRIM_TO_BYTES = 384 * 1024;
    /**
     * Shared by append, readAll and clear; trim takes it again through readAll, which works
     * because Java monitors are reentrant.
     */
    private static final Object FILE_LOCK = new Object();

    private LogStore() {}

    public static void append(File file, String entry) {
        if (file == null || entry == null || entry.isEmpty()) return;
        synchronized (FILE_LOCK) {
            try {
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();
                // The size check runs before writing, so the file can pass MAX_BYTES by one entry
                // until the next append trims it.
                if (file.length() > MAX_BYTES) trim(file);
                try (FileOutputStream out = new FileOutputStream(file, true)) {
                    out.write(entry.getBytes(StandardCharsets.UTF_8));
                    // A newline is added only when the entry lacks one, so each entry ends its own
                    // line.
                    if (!entry.endsWith("\n")) out.write('\n');
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static String readAll(File file) {
        if (file == null || !file.isFile()) return "";
        synchronized (FILE_LOCK) {
            try (FileInputStream in = new FileInputStream(file)) {
                // Reads at most MAX_BYTES plus 4 KiB. The loop stops at end of file or when the
                // buffer is full, because a single read may return fewer bytes than requested.
                byte[] buf = new byte[(int) Math.min(file.length(), MAX_BYTES + 4 * 1024)];
                int off = 0;
                int n;
                while (off < buf.length && (n = in.read(buf, off, buf.length - off)) >= 0) off += n;
                return new String(buf, 0, off, StandardCharsets.UTF_8);
            } catch (Throwable ignored) {
                return "";
            }
        }
    }

    public static void clear(File file) {
        if (file == null) return;
        synchronized (FILE_LOCK) {
            if (file.exists()) file.delete();
        }
    }

    /**
     * Counts newlines, plus one for a final line without a trailing newline; both "a\nb" and
     * "a\nb\n" give 2.
     */
    public static int lineCount(String text) {
        if (text == null || text.isEmpty()) return 0;
        int n = 0;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') n++;
        if (text.charAt(text.length() - 1) != '\n') n++;
        return n;
    }

    private static void trim(File file) throws IOException {
        String text = readAll(file);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= TRIM_TO_BYTES) return;
        // Keep the tail, starting at the first full line inside it
        int start = bytes.length - TRIM_TO_BYTES;
        while (start < bytes.length && bytes[start] != '\n') start++;
        if (start < bytes.length) start++; else start = bytes.length - TRIM_TO_BYTES;
        try (FileOutputStream out = new FileOutputStream(file, false)) {
            out.write(bytes, start, bytes.length - start);
        }
    }
}
