/*
 * Checks, under Robolectric, how MediaImporter.importAll turns a picker result Intent into files.
 * The batch test sends four clip items, one pointing at nothing. It expects the other three back
 * in order, each classed as image or video by its bytes rather than its name or declared type,
 * with the MP4 copy carrying the MD5 of the served bytes. It also expects a stale file in the
 * syspicker folder deleted and a fresh one kept. The size test registers a provider that reports
 * every item as 2 GiB and expects an empty list.
 */
package io.github.Fentatia.wechat.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.android.photopicker.PickedMediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;

/** The import of the picker's result into the app's files. */
@RunWith(RobolectricTestRunner.class)
public class MediaImporterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A picker that reports every file as larger than the importer takes. */
    public static class OversizedProvider extends PickedMediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE});
            // 2L << 30 is 2,147,483,648 bytes, one past Integer.MAX_VALUE; this row comes back for
            // any URI or projection, while openFile is still inherited from the stub.
            cursor.addRow(new Object[] {2L << 30});
            return cursor;
        }
    }

    @Test
    public void batchSniffsRenamesDigestsVideoCleansOldFilesAndSkipsABadItem() throws Exception {
        File dir = app.getExternalFilesDir("syspicker");
        File old = new File(dir, "IMG_old.jpg");
        File recent = new File(dir, "IMG_recent.jpg");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // 4 * 24 * 60 * 60 * 1000 is 345,600,000 ms, so old looks four days old while recent keeps
        // the current time.
        old.setLastModified(System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000);

        // Nothing is served under this name, so the stub's query gives null and its openFile
        // fails; the importer is expected to skip the item and go on.
        Uri missing = Uri.parse("content://" + PickedMediaProvider.AUTHORITY + "/missing.jpg");
        // JPEG bytes behind an .mp4 name and a video type; the assertions below expect an image
        // with a .jpg path.
        Uri disguised = Hosts.serve("photo.mp4", Hosts.JPEG, "video/mp4");
        Uri video = Hosts.serve("clip.mp4", Hosts.MP4, "video/mp4");
        Uri avi = Hosts.serve("clip.avi", new byte[] {'R', 'I', 'F', 'F', 4, 0, 0, 0, 'A', 'V', 'I', ' ', 'L', 'I', 'S', 'T'}, "video/x-msvideo");
        ClipData clip = ClipData.newRawUri("picked", missing);
        clip.addItem(new ClipData.Item(disguised));
        clip.addItem(new ClipData.Item(video));
        clip.addItem(new ClipData.Item(avi));
        Intent data = new Intent();
        data.setClipData(clip);
        List<MediaImporter.Imported> imported = MediaImporter.importAll(app, data);

        assertEquals(3, imported.size());
        assertTrue(imported.get(2).video);
        assertTrue(imported.get(2).path.endsWith(".avi"));
        assertFalse(imported.get(0).video);
        assertTrue(imported.get(0).path.endsWith(".jpg"));
        assertTrue(imported.get(1).video);
        // Signum 1 keeps the digest positive, and %032x restores any leading zero digits to the 32
        // hex digits of a 128-bit MD5.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Hosts.MP4)));
        assertEquals(md5, imported.get(1).md5);
        assertEquals(md5, MediaImporter.md5(imported.get(1).path));
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void itemOverTheSizeCapIsSkipped() throws Exception {
        Hosts.serve("big.jpg", Hosts.JPEG, "image/jpeg");
        Robolectric.setupContentProvider(OversizedProvider.class, "oversized");
        Intent data = new Intent().setData(Uri.parse("content://oversized/big.jpg"));
        assertTrue(MediaImporter.importAll(app, data).isEmpty());
        assertNull(MediaImporter.md5(new File(app.getFilesDir(), "none").getPath()));
    }
}
