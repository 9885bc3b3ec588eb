package io.github.Fentatia.wechat.picker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.Os;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Turns the URIs returned by the system photo picker into local file paths.
 *
 * Files already in shared storage are reused in place; everything else is
 * copied into this app's own files dir.
 *
 * Everything here fails soft: a bad item is logged and skipped rather than
 * surfacing as an exception.
 */
public final class MediaImporter {

    /** 1.5 GiB per item. Anything larger is refused. */
    private static final long MAX_BYTES = 1536L * 1024 * 1024;

    /** Above this we skip the digest. */
    private static final long MD5_LIMIT = 512L * 1024 * 1024;

    /** Anything imported at least this long ago is cold. 3 days. */
    private static final long MAX_AGE_MS = 72L * 60 * 60 * 1000;

    private MediaImporter() {}

    /** One imported item. */
    public static final class Imported {
        public final boolean video;
        /** Absolute path of the imported file. */
        public final String path;
        /** Hex MD5 of a copied video, otherwise null. */
        public final String md5;

        Imported(boolean video, String path, String md5) {
            this.video = video;
            this.path = path;
            this.md5 = md5;
        }
    }

    /**
     * @param data the activity result intent returned by the system picker
     * @return what was imported, possibly empty
     */
    public static List<Imported> importAll(Context ctx, Intent data) {
        List<Imported> out = new ArrayList<>();
        // The result is never null. A missing context or intent gives an empty list.
        if (ctx == null || data == null) return out;

        List<Uri> uris = extractUris(data);
        Logx.i("picker returned " + uris.size() + " uri(s)");
        if (uris.isEmpty()) return out;

        File dir = outputDir(ctx);
        cleanupOld(dir);

        ContentResolver cr = ctx.getContentResolver();
        int idx = 0;
        for (Uri uri : uris) {
            idx++;
            try {
                Imported item = importOne(cr, dir, uri, idx);
                if (item != null) out.add(item);
            } catch (Throwable t) {
                // Never let one bad item take the batch down with it.
                Logx.i("import failed for item " + idx + ": " + t);
            }
        }
        return out;
    }

    /**
     * Extracts duration, size, MIME type and a first-frame thumbnail from a
     * video file and registers them. Rotation of 90 or 270 degrees swaps width
     * and height.
     */
    public static VideoRegistry.VideoMeta extractVideoMeta(Context ctx, String videoPath) {
        if (ctx == null || videoPath == null || videoPath.isEmpty()) return null;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        long duration = 0;
        int width = 0;
        int height = 0;
        String thumbPath = null;
        String mime = "video/mp4";
        try {
            mmr.setDataSource(videoPath);
            duration = parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            width = (int) parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = (int) parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

            int rotation = (int) parseLong(mmr.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Width and height are reported for the stored frame. A quarter turn swaps them so
            // they match how the video displays.
            if (rotation == 90 || rotation == 270) {
                int tmp = width;
                width = height;
                height = tmp;
            }

            String detectedMime = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            if (detectedMime != null
                    && detectedMime.toLowerCase(Locale.US).startsWith("video/")) {
                mime = detectedMime;
            }

            // Time -1 lets the retriever pick any representative frame when no sync frame exists
            // at zero.
            Bitmap frame = mmr.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame == null) frame = mmr.getFrameAtTime(-1);
            if (frame != null) {
                try {
                    File thumb = new File(outputDir(ctx), "THUMB_"
                            + System.currentTimeMillis() + "_" + Math.abs(videoPath.hashCode()) + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(thumb)) {
                        if (frame.compress(Bitmap.CompressFormat.JPEG, 85, fos)) {
                            thumbPath = thumb.getAbsolutePath();
                            Logx.i("video thumb " + thumb.getName() + " "
                                    + thumb.length() + " bytes");
                        }
                    }
                } finally {
                    // The bitmap's pixels are released whether or not the JPEG was written.
                    frame.recycle();
                }
            }
        } catch (Throwable t) {
            Logx.i("video meta extract failed: " + t);
        } finally {
            try { mmr.release(); } catch (Throwable ignored) {}
        }

        // The track MIMEs are read through a separate extractor, so they can still be found when
        // the retriever above failed.
        String[] trackMimes = extractTrackMimes(videoPath);
        String videoTrackMime = trackMimes[0];
        String audioTrackMime = trackMimes[1];

        Logx.i("video meta duration=" + duration + "ms " + width + "x" + height
                + " mime=" + mime + " vTrack=" + videoTrackMime + " aTrack=" + audioTrackMime);
        // Registration happens even when extraction failed. The entry then carries zeros, the
        // default MIME and a null thumbnail.
        return VideoRegistry.register(
                videoPath, thumbPath, mime, videoTrackMime, audioTrackMime, duration, width, height);
    }

    /**
     * Reads the per-track codec MIMEs from the video container.
     *
     * Returns {@code {videoTrackMime, audioTrackMime}}; either element may be null
     * when the container has no such track or the read fails.
     */
    private static String[] extractTrackMimes(String videoPath) {
        String videoTrackMime = null;
        String audioTrackMime = null;
        MediaExtractor me = new MediaExtractor();
        try {
            me.setDataSource(videoPath);
            int n = me.getTrackCount();
            for (int i = 0; i < n; i++) {
                String mime = me.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime == null) continue;
                String lower = mime.toLowerCase(Locale.US);
                // The first track of each kind wins, and later tracks of that kind are ignored.
                if (videoTrackMime == null && lower.startsWith("video/")) videoTrackMime = mime;
                else if (audioTrackMime == null && lower.startsWith("audio/")) audioTrackMime = mime;
            }
        } catch (Throwable t) {
            Logx.i("video track mime extract failed: " + t);
        } finally {
            try { me.release(); } catch (Throwable ignored) {}
        }
        return new String[] { videoTrackMime, audioTrackMime };
    }

    /**
     * Extracts and registers the video's metadata and returns only its
     * thumbnail path, or null when there is none.
     */
    public static String videoThumb(Context ctx, String videoPath) {
        VideoRegistry.VideoMeta meta = extractVideoMeta(ctx, videoPath);
        return meta == null ? null : meta.thumbPath;
    }

    private static long parseLong(String s) {
        if (s == null || s.isEmpty()) return 0;
        // A missing or unparseable value reads as 0, which is what the width, height and duration
        // keep when metadata is absent.
        try {
            return Long.parseLong(s.trim());
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Hex MD5 of a local file, or null when it is absent, empty, too large to
     * digest or unreadable.
     */
    public static String md5(String path) {
        File f = new File(path);
        // Size is checked before opening, so files over 512 MiB return null without being read.
        if (!f.isFile() || f.length() <= 0 || f.length() > MD5_LIMIT) return null;
        try (InputStream in = new FileInputStream(f)) {
            return digest(in);
        } catch (Throwable t) {
            Logx.i("md5 failed: " + t);
            return null;
        }
    }

    private static Imported importOne(ContentResolver cr, File dir, Uri uri, int idx)
            throws Exception {
        try {
            // This fails when the picker granted no persistable access. The read below only relies
            // on the grant carried by this result, so the failure is ignored.
            cr.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Throwable ignored) {
        }

        String mime = null;
        try { mime = cr.getType(uri); } catch (Throwable ignored) {}

        // A size of -1 means the provider did not report one, and it passes this check. The copy
        // loop enforces the same cap again on the bytes actually read.
        long knownSize = querySize(cr, uri);
        if (knownSize > MAX_BYTES) {
            Logx.i("skip item " + idx + ", size " + knownSize);
            return null;
        }

        // Resolved before the extension so the shared path can act as the last source for it, even
        // though the path is only returned further down.
        String destPath = sharedStoragePath(cr, uri);
        String ext = extension(mime, queryDisplayName(cr, uri), destPath);
        boolean video = isVideo(mime, ext);
        if (destPath != null) {
            Logx.i("reuse shared file item " + idx + " video=" + video + " " + destPath);
            return new Imported(video, destPath, null);
        }

        // The timestamp plus the 1-based batch index keeps names distinct when several items land
        // in the same millisecond.
        String suffix = ext.isEmpty() ? "" : ("." + ext);
        File out = new File(dir, (video ? "VID_" : "IMG_")
                + System.currentTimeMillis() + "_" + idx + suffix);

        // The digest is updated during the copy, so a video is read only once.
        MessageDigest md = video ? MessageDigest.getInstance("MD5") : null;
        long copied = 0;
        byte[] buf = new byte[256 * 1024];
        try (InputStream in = cr.openInputStream(uri)) {
            if (in == null) {
                Logx.i("null stream for item " + idx);
                return null;
            }
            try (OutputStream os = new FileOutputStream(out)) {
                int n;
                while ((n = in.read(buf)) >= 0) {
                    // The count is checked before the write, so a file over the cap is never
                    // completed. The partial file is closed early so it can be deleted; the second
                    // close from try-with-resources does no harm on a FileOutputStream.
                    copied += n;
                    if (copied > MAX_BYTES) {
                        // The metadata size was absent or lied. Stop here.
                        os.close();
                        out.delete();
                        Logx.i("skip item " + idx + ", copy exceeded cap");
                        return null;
                    }
                    os.write(buf, 0, n);
                    if (md != null) md.update(buf, 0, n);
                }
            }
        }

        // A zero-byte copy falls through to the delete below and yields null.
        if (out.isFile() && out.length() > 0) {
            // Trust the file's bytes over the reported type when they disagree.
            if (ext.isEmpty() || video) {
                String detected = sniff(out);
                if (!detected.isEmpty() && !detected.equals(ext)) {
                    video = isVideo(null, detected);
                    File renamed = replaceExtension(dir, out, detected);
                    if (out.renameTo(renamed)) out = renamed;
                    ext = detected;
                }
            }
            // Transcode HEIC/HEIF to JPEG when possible.
            if ("heic".equals(ext) || "heif".equals(ext)
                    || (mime != null && (mime.contains("heic") || mime.contains("heif")))) {
                File jpg = transcodeHeic(out, dir, idx);
                if (jpg != null) {
                    out.delete();
                    out = jpg;
                    // The result is now a JPEG, so it is never treated as video.
                    video = false;
                }
            }
            // The digest covers the bytes exactly as copied, before any rename or transcode.
            String md5 = (md == null) ? null : hex(md.digest());
            Logx.i("copied item " + idx + " video=" + video + " bytes=" + out.length()
                    + " -> " + out.getAbsolutePath());
            return new Imported(video, out.getAbsolutePath(), md5);
        }
        out.delete();
        return null;
    }

    /**
     * Path of the readable file behind the URI when it lies in shared storage
     * and is within the size cap, or null otherwise.
     */
    private static String sharedStoragePath(ContentResolver cr, Uri uri) {
        ParcelFileDescriptor pfd = null;
        try {
            pfd = cr.openFileDescriptor(uri, "r");
            if (pfd == null) return null;
            // Resolving the descriptor through /proc/self/fd gives the real path the provider
            // opened, so an item already on shared storage can be reused instead of copied. This
            // only yields a usable path when the provider hands out a descriptor backed by a plain
            // file.
            String resolved = Os.readlink("/proc/self/fd/" + pfd.getFd());
            if (resolved == null) return null;
            boolean shared = resolved.startsWith("/storage/")
                    || resolved.startsWith("/sdcard/")
                    || resolved.contains("/emulated/");
            if (!shared) return null;
            File file = new File(resolved);
            // Reused files meet the same non-empty and 1.5 GiB rules as copied ones.
            if (!file.isFile() || !file.canRead()
                    || file.length() <= 0 || file.length() > MAX_BYTES) return null;
            return file.getAbsolutePath();
        } catch (Throwable t) {
            return null;
        } finally {
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Throwable ignored) {}
            }
        }
    }

    // ==================== internals ====================

    private static List<Uri> extractUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        // ClipData carries a multi-select result and getData a single one. Clip items come first,
        // and addUri drops a URI that appears in both.
        if (data.getClipData() != null) {
            int n = data.getClipData().getItemCount();
            for (int i = 0; i < n; i++) {
                Uri u = data.getClipData().getItemAt(i).getUri();
                addUri(uris, u);
            }
        }
        addUri(uris, data.getData());
        return uris;
    }

    private static void addUri(List<Uri> uris, Uri uri) {
        if (uri != null && !uris.contains(uri)) uris.add(uri);
    }

    private static File outputDir(Context ctx) {
        // App-specific external files dir, falling back to the cache dir.
        File d = ctx.getExternalFilesDir("syspicker");
        // getExternalFilesDir returns null when shared storage is unavailable, so the cache dir is
        // used instead.
        if (d == null) d = new File(ctx.getCacheDir(), "syspicker");
        // A failed mkdir is only logged. Later writes into the dir then fail per item and are
        // caught by importAll.
        if (!d.exists() && !d.mkdirs()) Logx.i("mkdir failed " + d);
        return d;
    }

    private static void cleanupOld(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        // This runs before the batch writes anything, so only earlier imports and thumbnails can
        // be removed. Files reused in place on shared storage never live in this dir and are left
        // alone.
        long cutoff = System.currentTimeMillis() - MAX_AGE_MS;
        for (File f : files) {
            if (f.lastModified() < cutoff && !f.delete()) {
                Logx.i("could not delete old " + f.getName());
            }
        }
    }

    private static long querySize(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // SIZE may be null, and that is reported as -1, meaning unknown.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Throwable ignored) {}
        return -1;
    }

    private static String queryDisplayName(ContentResolver cr, Uri uri) {
        try (Cursor c = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Where the extension is read from, in order: the MIME type the picker
     * reported, then the display name, then the shared storage path.
     */
    private static String extension(String mime, String displayName, String path) {
        String ext = null;
        if (mime != null) {
            // When MimeTypeMap knows no extension, the MIME subtype is used instead. For example
            // "image/heif" gives "heif" and "video/quicktime" gives "quicktime", which
            // canonicalExt turns into "mov".
            ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext == null && mime.startsWith("image/")) {
                ext = mime.substring("image/".length());
            } else if (ext == null && mime.startsWith("video/")) {
                ext = mime.substring("video/".length());
            }
        }
        // A long subtype such as "x-matroska" becomes "xmatroska", which has 9 characters and is
        // rejected. The lookup then falls back to the display name.
        ext = sanitizeExt(ext);
        if (!ext.isEmpty()) return canonicalExt(ext);

        ext = extOfName(displayName);
        if (!ext.isEmpty()) return canonicalExt(ext);

        return canonicalExt(extOfName(path));
    }

    private static String extOfName(String name) {
        if (name == null) return "";
        // Both slash kinds are stripped, so "a\\clip.final.MP4" gives "mp4". A trailing dot gives
        // "".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String base = slash >= 0 ? name.substring(slash + 1) : name;
        int dot = base.lastIndexOf('.');
        if (dot < 0 || dot == base.length() - 1) return "";
        return sanitizeExt(base.substring(dot + 1));
    }

    private static String sanitizeExt(String ext) {
        if (ext == null) return "";
        // Keep only lowercase letters and digits; anything longer than five
        // characters is rejected.
        ext = ext.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        if (ext.length() > 5) return "";
        return ext;
    }

    private static String canonicalExt(String ext) {
        if ("jpeg".equals(ext)) return "jpg";
        if ("quicktime".equals(ext)) return "mov";
        if ("mpeg4".equals(ext) || "mp4v".equals(ext)) return "mp4";
        return ext == null ? "" : ext;
    }

    private static final String[] VIDEO_EXT =
            {"mp4", "mov", "m4v", "3gp", "3gpp", "webm", "mkv", "avi", "mpeg", "mpg"};

    private static boolean isVideo(String mime, String ext) {
        if (mime != null && mime.toLowerCase(Locale.US).startsWith("video/")) return true;
        if (ext == null) return false;
        for (String v : VIDEO_EXT) if (v.equals(ext)) return true;
        return false;
    }

    /**
     * Reads the first bytes of a file and returns the real extension, or "" when
     * the format is not recognised.
     */
    private static String sniff(File file) {
        byte[] h = new byte[16];
        int n;
        try (InputStream in = new FileInputStream(file)) {
            n = in.read(h);
        } catch (Throwable t) {
            return "";
        }

        // The length guards keep each test within the bytes actually read. An empty file reads -1
        // and matches nothing.
        if (n >= 3 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xFF) == 0xD8) return "jpg";
        if (n >= 8 && (h[0] & 0xFF) == 0x89 && h[1] == 'P' && h[2] == 'N' && h[3] == 'G') return "png";
        if (n >= 6 && h[0] == 'G' && h[1] == 'I' && h[2] == 'F') return "gif";
        if (n >= 12 && h[0] == 'R' && h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                && h[8] == 'W' && h[9] == 'E' && h[10] == 'B' && h[11] == 'P') return "webp";

        // Bytes 4 to 7 spell the ISO BMFF "ftyp" box, and bytes 8 to 11 are its major brand. For
        // example "heic" or "mif1" maps to heic, "qt  " to mov, "3gp4" to 3gp, and any other brand
        // falls through to mp4.
        if (n >= 12 && h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p') {
            // ISO BMFF: the brand decides whether this is a photo or a video.
            String brand = new String(h, 8, 4, StandardCharsets.US_ASCII).toLowerCase(Locale.US);
            if (brand.startsWith("hei") || brand.contains("mif")) return "heic";
            if (brand.startsWith("qt")) return "mov";
            if (brand.startsWith("3gp")) return "3gp";
            return "mp4";
        }
        return "";
    }

    /** Replaces a file's extension, or appends one when there was none. */
    static File replaceExtension(File dir, File file, String ext) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // With dot > 0, a name starting with its only dot is kept whole as the stem. For example
        // "VID_1_2.bin" with "mp4" becomes "VID_1_2.mp4".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        return new File(dir, stem + "." + ext);
    }

    /**
     * Decodes a HEIC/HEIF file and writes a JPEG into {@code dir}. Returns null
     * on any failure, in which case the original file is kept.
     */
    private static File transcodeHeic(File src, File dir, int idx) {
        // Downsample by powers of two until the longer edge is at most 4096 px.
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src.getAbsolutePath(), probe);
        int sample = 1;
        while (Math.max(probe.outWidth, probe.outHeight) / sample > 4096) sample *= 2;

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(src.getAbsolutePath(), opts);
        if (bmp == null) {
            Logx.i("HEIC decode failed, keeping original");
            return null;
        }
        File out = new File(dir, "IMG_" + System.currentTimeMillis() + "_" + idx + ".jpg");
        try {
            try (FileOutputStream fos = new FileOutputStream(out)) {
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, fos)) return null;
            }
            Logx.i("transcoded HEIC to " + out.getName());
            return out;
        } catch (Throwable t) {
            Logx.i("HEIC transcode failed: " + t);
            return null;
        } finally {
            bmp.recycle();
        }
    }

    private static String digest(InputStream in) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] buf = new byte[256 * 1024];
        int n;
        while ((n = in.read(buf)) >= 0) md.update(buf, 0, n);
        return hex(md.digest());
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte v : b) {
            // forDigit gives lowercase digits, so a 16-byte MD5 becomes 32 lowercase hex
            // characters.
            sb.append(Character.forDigit((v >> 4) & 0xF, 16));
            sb.append(Character.forDigit(v & 0xF, 16));
        }
        return sb.toString();
    }
}
