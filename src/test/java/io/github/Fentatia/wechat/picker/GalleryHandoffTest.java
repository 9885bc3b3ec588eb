/*
 * Calls GalleryHandoff and GalleryCoreBridge directly, with selections built as result intents by
 * ResultIntents and albums run as AlbumPreviewUI activities that have a WeChat caller. The tests
 * cover the one-pick shortcut back to the album's caller, and the album seeded and left open when
 * the preview launch fails. They also cover media items built from the video registry or by a
 * plain constructor, and a GalleryCore-like class found by method signature.
 */
package io.github.Fentatia.wechat.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tencent.mm.plugin.gallery.model.GalleryItem;
import com.tencent.mm.plugin.gallery.ui.AlbumPreviewUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** The hand-off of an import to WeChat's album, its media items and GalleryCore. */
@RunWith(RobolectricTestRunner.class)
public class GalleryHandoffTest {
    private static Intent selection(WeChatResultContract.Item... items) {
        // Turns the items into the same result intent deliver() receives from an import.
        return ResultIntents.toIntent(WeChatResultContract.build(List.of(items), false, null));
    }

    private static AlbumPreviewUI album(Intent intent) {
        AlbumPreviewUI album = Robolectric.buildActivity(AlbumPreviewUI.class, intent).setup().get();
        // deliver() hands its result back to this caller, so each album is given one.
        shadowOf(album).setCallingActivity(new android.content.ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
        return album;
    }

    @Test
    public void singlePickReturnsDirectlyToTheAlbumsCaller() {
        AlbumPreviewUI album = album(new Intent());
        // With a max count of 1, a single image returns "direct-result" and finishes the album at
        // once.
        String path = GalleryHandoff.deliver(album, new LaunchOptions(1, 1, false, null),
                selection(new WeChatResultContract.Item(false, "/a.jpg", null, null)));
        assertEquals("direct-result", path);
        assertTrue(album.isFinishing());
        Intent result = shadowOf(album).getResultIntent();
        assertEquals(List.of("/a.jpg"), result.getStringArrayListExtra(WeChatResultContract.CROP_LIST));
        // The caller gets WeChat's own extras only; the module's marker is not added on this path.
        assertFalse(result.hasExtra(ResultIntents.RESULT_MARKER));
    }

    @Test
    public void albumIsSeededAndLeftOpenWhenThePreviewCannotStart() {
        AlbumPreviewUI album = album(new Intent().putExtra("GalleryUI_ToUser", "wxid_a").putExtra("KSightPath", "/old.mp4"));
        // With activity checking on, the preview activity cannot start, which drives deliver() to
        // "seeded-album".
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent selection = selection(new WeChatResultContract.Item(false, "/a.jpg", null, null),
                new WeChatResultContract.Item(false, "/b.jpg", null, null));
        assertEquals("seeded-album", GalleryHandoff.deliver(album, selection));
        // The stale KSightPath extra is removed while CROP_LIST is rewritten to the two new paths.
        assertFalse(album.getIntent().hasExtra("KSightPath"));
        assertEquals(List.of("/a.jpg", "/b.jpg"), album.getIntent().getStringArrayListExtra(WeChatResultContract.CROP_LIST));

        assertEquals(2, GalleryHandoff.seedSelection(album, selection));
        assertEquals(List.of("/a.jpg", "/b.jpg"), album.selectedPaths);
        // Two seedings, by deliver() and then by seedSelection, leave four selected items while
        // selectedPaths still lists each path once.
        assertEquals(4, album.selectedItems.size());
    }

    /** A media item with only a no-argument constructor. */
    static final class PlainItem {
        String path;
        String name = "kept";
    }

    @Test
    public void mediaItemsComeFromTheFactoryOrAPlainConstructor() {
        // After registration newMediaItem copies the registry's synthetic id, thumb and MIME type
        // into the item.
        VideoRegistry.VideoMeta meta = VideoRegistry.register("/reg.mp4", "/reg.jpg", "video/webm", 1000, 2, 2);
        GalleryItem.MediaItem registered = (GalleryItem.MediaItem) GalleryHandoff.newMediaItem(GalleryItem.MediaItem.class, "/reg.mp4", true);
        // Type 2 marks a video item; images come out as type 1.
        assertEquals(2, registered.type);
        assertEquals(meta.syntheticId, registered.id);
        assertEquals("/reg.jpg", registered.thumb);
        assertEquals("video/webm", registered.mime);
        assertEquals(1000, ((GalleryItem.VideoMediaItem) registered).z);

        GalleryItem.MediaItem unregistered = (GalleryItem.MediaItem) GalleryHandoff.newMediaItem(GalleryItem.MediaItem.class, "/new.mp4", true);
        // An unregistered video gets id 0, its own path as thumb and video/mp4 as MIME type.
        assertEquals(0, unregistered.id);
        assertEquals("/new.mp4", unregistered.thumb);
        assertEquals("video/mp4", unregistered.mime);

        PlainItem plain = (PlainItem) GalleryHandoff.newMediaItem(PlainItem.class, "/p.jpg", false);
        assertEquals("/p.jpg", plain.path);
        assertEquals("kept", plain.name);
    }

    /** A GalleryCore with its methods under other names. */
    static final class Core {
        static ArrayList<Object> preview;
        static final LinkedHashSet<Object> SELECTED = new LinkedHashSet<>();

        static void setPreview(ArrayList<Object> list) {
            preview = list;
        }

        static LinkedHashSet<Object> selected() {
            return SELECTED;
        }
    }

    @Test
    public void galleryCoreIsSeededBySignature() {
        List<Object> items = List.of("item");
        assertTrue(GalleryCoreBridge.seedClass(Core.class, items));
        assertEquals(items, Core.preview);
        assertTrue(Core.SELECTED.contains("item"));
        // An empty item list seeds nothing and returns false, as does a null class.
        assertFalse(GalleryCoreBridge.seedClass(Core.class, List.of()));
        assertFalse(GalleryCoreBridge.seed(null, items));
    }
}
