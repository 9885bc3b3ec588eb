/*
 * Tests, with no Android runner, for the rules behind the picker: capping launch options, building
 * WeChat's result extras, choosing direct return over image preview, matching picker class names,
 * ordering preview paths, registering videos and writing them into gallery items, trimming the
 * log, and ranking confirm targets. VideoRegistry is static and shared between tests, so the test
 * that counts evictions clears it first.
 */
package io.github.Fentatia.wechat.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tencent.mm.plugin.gallery.model.GalleryItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The plain rules the jobs rest on, with no Android host. */
public class RulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static final WeChatResultContract.Item IMAGE = new WeChatResultContract.Item(false, "/a.jpg", null, null);
    /**
     * The arguments are the video flag, path, thumbnail and MD5, as the sight assertions below
     * read back /t.jpg and abc.
     */
    private static final WeChatResultContract.Item VIDEO = new WeChatResultContract.Item(true, "/v.mp4", "/t.jpg", "abc");

    @Test
    public void launchOptionsCapCountNormaliseMediaAndDecideRaw() {
        // With the first flag set, a requested 250 is cut to 100 and 0 falls back to 9; with it
        // clear the count is 9 even when 30 is asked for.
        assertEquals(100, LaunchOptions.from(true, 250, false, 0, false, true, false, false, null).maxCount);
        assertEquals(9, LaunchOptions.from(true, 0, false, 0, false, true, false, false, null).maxCount);
        assertEquals(9, LaunchOptions.from(false, 30, false, 0, false, true, false, false, null).maxCount);

        // With the flag set, 2 gives VIDEO, 0 gives IMAGE and 7 gives BOTH; with it clear, a third
        // value of 1 gives IMAGE and 2 gives BOTH.
        assertEquals(LaunchOptions.VIDEO, LaunchOptions.normalizeMedia(true, 2, 9));
        assertEquals(LaunchOptions.IMAGE, LaunchOptions.normalizeMedia(true, 0, 9));
        assertEquals(LaunchOptions.BOTH, LaunchOptions.normalizeMedia(true, 7, 1));
        assertEquals(LaunchOptions.IMAGE, LaunchOptions.normalizeMedia(false, 0, 1));
        assertEquals(LaunchOptions.BOTH, LaunchOptions.normalizeMedia(false, 0, 2));

        // sendRaw is expected on when the eighth, the seventh or the fifth argument is set, and
        // off when every flag is clear.
        assertTrue(LaunchOptions.from(false, 0, false, 0, false, true, false, true, null).sendRaw);
        assertTrue(LaunchOptions.from(false, 0, false, 0, false, true, true, false, null).sendRaw);
        assertTrue(LaunchOptions.from(false, 0, false, 0, true, false, false, false, null).sendRaw);
        assertFalse(LaunchOptions.from(false, 0, false, 0, false, false, false, false, null).sendRaw);
    }

    @Test
    public void resultContractKeepsDuplicatesOnceAndMixesImagesWithVideos() {
        // Duplicated items collapse to one each; of the extra pairs, the one with an empty value
        // is expected to be left out.
        Map<String, Object> extras = WeChatResultContract.build(List.of(IMAGE, IMAGE, VIDEO, VIDEO), false,
                Map.of("to_user", "bob", "Chat_User", ""));
        assertEquals(List.of("/a.jpg"), extras.get(WeChatResultContract.CROP_LIST));
        assertEquals(extras.get(WeChatResultContract.CROP_LIST), extras.get(WeChatResultContract.PREVIEW_LIST));
        // Equal contents but separate list objects.
        assertNotSame(extras.get(WeChatResultContract.CROP_LIST), extras.get(WeChatResultContract.PREVIEW_LIST));
        assertEquals("/a.jpg", extras.get(WeChatResultContract.CROP_SINGLE));
        assertEquals(List.of("/v.mp4"), extras.get(WeChatResultContract.VIDEO_LIST));
        assertEquals(List.of("/a.jpg", "/v.mp4"), extras.get(WeChatResultContract.MIX_LIST));
        // No sight keys for a mixed pick; the single-video case below gets them and loses MIX_LIST
        // instead.
        assertFalse(extras.containsKey(WeChatResultContract.SIGHT_PATH));
        assertEquals("bob", extras.get("to_user"));
        assertFalse(extras.containsKey("Chat_User"));
        // Passing false as the second argument gives COMPRESS true; the single-video case below
        // passes true and gets COMPRESS false.
        assertEquals(true, extras.get(WeChatResultContract.COMPRESS));
        assertEquals(false, extras.get(WeChatResultContract.SEND_RAW));
    }

    @Test
    public void resultContractGivesSightKeysForOneVideoAndNullForNothingUsable() {
        Map<String, Object> extras = WeChatResultContract.build(List.of(VIDEO), true, null);
        assertEquals("/v.mp4", extras.get(WeChatResultContract.SEG_VIDEO));
        assertEquals("/v.mp4", extras.get(WeChatResultContract.SIGHT_PATH));
        assertEquals("/t.jpg", extras.get(WeChatResultContract.SIGHT_THUMB));
        assertEquals("abc", extras.get(WeChatResultContract.SIGHT_MD5));
        assertFalse(extras.containsKey(WeChatResultContract.MIX_LIST));
        assertEquals(false, extras.get(WeChatResultContract.COMPRESS));

        // An item with an empty path as the only entry, and an empty list, both give null rather
        // than an empty map.
        assertNull(WeChatResultContract.build(List.of(new WeChatResultContract.Item(false, "", null, null)), false, null));
        assertNull(WeChatResultContract.build(List.of(), false, null));
    }

    @Test
    public void deliveryPolicyReturnsDirectlyForScansAndPlainSinglePicks() {
        // Any one hint is enough: the third flag, the BaseScanUI class name, or the code 14; a
        // chatting class with code 3 is not a scan.
        assertTrue(DeliveryPolicy.isScanContext(null, -1, true));
        assertTrue(DeliveryPolicy.isScanContext("com.tencent.mm.plugin.scanner.ui.BaseScanUI", -1, false));
        assertTrue(DeliveryPolicy.isScanContext(null, 14, false));
        assertFalse(DeliveryPolicy.isScanContext("com.tencent.mm.ui.chatting.ChattingUI", 3, false));

        // The first case returns directly even with the fifth and seventh flags set and a count of
        // 9, given 11 as third argument. The second is a plain single pick; each later case
        // changes it by the fifth flag, the seventh flag, a false first flag with a null name, or
        // a count of 2, and gets IMAGE_PREVIEW.
        assertEquals(DeliveryPolicy.Mode.DIRECT_RESULT, DeliveryPolicy.decide(false, null, 11, false, true, 9, true));
        assertEquals(DeliveryPolicy.Mode.DIRECT_RESULT, DeliveryPolicy.decide(true, "x", -1, false, false, 1, false));
        assertEquals(DeliveryPolicy.Mode.IMAGE_PREVIEW, DeliveryPolicy.decide(true, "x", -1, false, true, 1, false));
        assertEquals(DeliveryPolicy.Mode.IMAGE_PREVIEW, DeliveryPolicy.decide(true, "x", -1, false, false, 1, true));
        assertEquals(DeliveryPolicy.Mode.IMAGE_PREVIEW, DeliveryPolicy.decide(false, null, -1, false, false, 1, false));
        assertEquals(DeliveryPolicy.Mode.IMAGE_PREVIEW, DeliveryPolicy.decide(true, "x", -1, false, false, 2, false));
    }

    @Test
    public void pickerClassesAreAlbumScreensOrSafeDiscoveredOnes() {
        // Known album screens match by full name or by the short form starting with .plugin; the
        // same simple name in another package does not.
        assertTrue(PickerClassMatcher.isPickerClass("com.tencent.mm.plugin.gallery.ui.AlbumPreviewUI", null));
        assertTrue(PickerClassMatcher.isPickerClass(".plugin.gallery.ui.NewAlbumPreviewUI", null));
        assertFalse(PickerClassMatcher.isPickerClass("com.example.AlbumPreviewUI", null));

        String picker = "com.tencent.mm.plugin.gallery.ui.GalleryPickerUI";
        String preview = "com.tencent.mm.plugin.gallery.ui.ImagePreviewAlbumUI";
        // A discovered class passes only when it is in the given set; the preview screen is
        // rejected even when listed, and isSafeDiscovered turns down GalleryUI and a PickerUI
        // outside the gallery package.
        assertFalse(PickerClassMatcher.isPickerClass(picker, Set.of()));
        assertTrue(PickerClassMatcher.isPickerClass(picker, Set.of(picker)));
        assertFalse(PickerClassMatcher.isPickerClass(preview, Set.of(preview)));
        assertFalse(PickerClassMatcher.isSafeDiscovered("com.tencent.mm.plugin.gallery.ui.GalleryUI"));
        assertFalse(PickerClassMatcher.isSafeDiscovered("com.tencent.mm.plugin.album.PickerUI"));
    }

    @Test
    public void previewPlanPutsUniqueImagesBeforeVideos() {
        // Null, empty and repeated image paths are dropped with first-seen order kept;
        // previewPaths then puts videos after the images.
        PreviewPlan plan = PreviewPlan.from(Arrays.asList("/a.jpg", null, "", "/a.jpg", "/b.jpg"), List.of("/v.mp4"));
        assertEquals(List.of("/a.jpg", "/b.jpg"), plan.images);
        assertEquals(List.of("/a.jpg", "/b.jpg", "/v.mp4"), plan.previewPaths);
        assertEquals(0, plan.index);
        assertFalse(plan.isPreviewPhoto);
        assertTrue(PreviewPlan.from(null, null).isPreviewPhoto);
    }

    @Test
    public void videoRegistryEvictsTheLeastRecentlyRegisteredAndGivesFreshNegativeIds() {
        // The factory test also registers a path, so clearing makes the count below start from an
        // empty registry.
        VideoRegistry.clearForTest();
        long last = 0;
        for (int i = 0; i < 64; i++) {
            long id = VideoRegistry.register("/v" + i, null, null, 0, 0, 0).syntheticId;
            // last starts at 0, so every id must be negative and lower than the one before.
            assertTrue(id < last);
            last = id;
        }
        // Re-registering /v0 makes it the most recent, so after /v64 is added /v1 is expected gone
        // while /v0 stays.
        VideoRegistry.register("/v0", null, null, 0, 0, 0);
        // The negative numbers are expected to be clamped so durationMs reads 0, and the null mime
        // to become video/mp4.
        VideoRegistry.register("/v64", null, null, -5, -1, 0);
        assertNull(VideoRegistry.get("/v1"));
        assertEquals("/v0", VideoRegistry.get("/v0").path);
        VideoRegistry.VideoMeta newest = VideoRegistry.get("/v64");
        assertEquals("video/mp4", newest.mimeType);
        assertEquals(0, newest.durationMs);
        assertNull(VideoRegistry.register("", null, null, 0, 0, 0));
    }

    @Test
    public void factoryArgumentsOfARegisteredVideoAreRewritten() {
        // The accepted order is int, long and three Strings, as in the stub's MediaItem.a(type,
        // id, path, thumb, mime); swapping the first two fails.
        assertTrue(VideoMediaItemPatch.isFactorySignature(
                new Class<?>[] {int.class, long.class, String.class, String.class, String.class}));
        assertFalse(VideoMediaItemPatch.isFactorySignature(
                new Class<?>[] {long.class, int.class, String.class, String.class, String.class}));

        VideoRegistry.VideoMeta meta = VideoRegistry.register("/r.mov", "/r.jpg", "video/quicktime", 0, 0, 0);
        Object[] args = {1, 0L, "/r.mov", "/r.mov", "IMAGE/JPEG"};
        // The array is changed in place: type 1 becomes 2, which the stub factory turns into a
        // VideoMediaItem, id 0 becomes the synthetic id, and thumb and mime come from the
        // registry.
        assertSame(meta, VideoMediaItemPatch.rewriteFactoryArgs(args));
        assertArrayEquals(new Object[] {2, meta.syntheticId, "/r.mov", "/r.jpg", "video/quicktime"}, args);

        // Already type 2 with its own id, thumb and mime, so nothing is rewritten although /r.mov
        // is registered.
        Object[] kept = {2, 7L, "/r.mov", "/own.jpg", "video/mp4"};
        VideoMediaItemPatch.rewriteFactoryArgs(kept);
        assertArrayEquals(new Object[] {2, 7L, "/r.mov", "/own.jpg", "video/mp4"}, kept);

        Object[] other = {1, 0L, "/unknown.jpg", "/unknown.jpg", "image/jpeg"};
        assertNull(VideoMediaItemPatch.rewriteFactoryArgs(other));
        assertArrayEquals(new Object[] {1, 0L, "/unknown.jpg", "/unknown.jpg", "image/jpeg"}, other);
    }

    /**
     * A class unrelated to the gallery, so only its field names can guide the filling; height
     * starts at 5 to show a set value is kept.
     */
    static final class Clip {
        long durationMs;
        int videoWidth;
        int height = 5;
        String mimeType;
        String audioMime;
    }

    @Test
    public void videoItemFieldsAreFilledByNameAndByKindKeepingSetValues() {
        VideoRegistry.VideoMeta meta = new VideoRegistry.VideoMeta("/f.mp4", null, "video/mp4", "video/avc",
                "audio/mp4a-latm", 3_000_000_000L, 1280, 720, -1);
        GalleryItem.VideoMediaItem item = new GalleryItem.VideoMediaItem();
        item.B = 640;
        VideoMediaItemPatch.populateVideoItemFields(item, meta);
        assertEquals("video/avc", item.x);
        assertEquals("audio/mp4a-latm", item.y);
        // 3,000,000,000 ms does not fit the int z, so it is expected clamped to 2,147,483,647; the
        // long field in Clip keeps it whole.
        assertEquals(Integer.MAX_VALUE, item.z);
        assertEquals(720, item.A);
        // B was preset to 640, so the width 1280 does not replace it, while A takes the height
        // 720.
        assertEquals(640, item.B);
        assertEquals("video/avc", item.mime);

        Clip clip = new Clip();
        VideoMediaItemPatch.populateVideoItemFields(clip, meta);
        assertEquals(3_000_000_000L, clip.durationMs);
        assertEquals(1280, clip.videoWidth);
        assertEquals(5, clip.height);
        assertEquals("video/avc", clip.mimeType);
        assertEquals("audio/mp4a-latm", clip.audioMime);
    }

    @Test
    public void logStoreTrimsToALineStartAndCountsLines() throws Exception {
        File log = new File(temp.getRoot(), "logs/diagnostic.log");
        log.getParentFile().mkdirs();
        String line = "0123456789".repeat(9) + "\n";
        try (FileOutputStream out = new FileOutputStream(log)) {
            // Each line is 91 bytes, and writing goes on while i * 91 <= MAX_BYTES, so the file
            // ends just past MAX_BYTES before the append.
            for (int i = 0; i * line.length() <= LogStore.MAX_BYTES; i++) out.write(line.getBytes(StandardCharsets.UTF_8));
        }
        LogStore.append(log, "last");
        String content = LogStore.readAll(log);
        // The 5 covers the appended last and its newline; starting with a whole line shows the cut
        // lands on a line start.
        assertTrue(log.length() <= LogStore.TRIM_TO_BYTES + 5);
        assertTrue(content.startsWith(line));
        assertTrue(content.endsWith(line + "last\n"));

        assertEquals(2, LogStore.lineCount("a\nb"));
        // A trailing newline does not start another line.
        assertEquals(1, LogStore.lineCount("a\n"));
        assertEquals(0, LogStore.lineCount(""));
    }

    // Job 8

    @Test
    public void confirmRankingPicksTheBestPositiveScore() {
        // Album wins over twin, which differs only by V as its type, and over the image target;
        // onResume and the target with a false last flag are not picked, so a list of just those
        // two gives null.
        ConfirmRanking.Target image = new ConfirmRanking.Target("x.ImagePreviewUI$1", "b", 2, "int", true);
        ConfirmRanking.Target album = new ConfirmRanking.Target("x.AlbumPreviewUI", "a", 0, "void", true);
        ConfirmRanking.Target twin = new ConfirmRanking.Target("x.AlbumPreviewUI", "c", 0, "V", true);
        ConfirmRanking.Target lifecycle = new ConfirmRanking.Target("x.AlbumPreviewUI", "onResume", 0, "void", true);
        ConfirmRanking.Target noCrop = new ConfirmRanking.Target("x.AlbumPreviewUI", "d", 0, "void", false);
        assertSame(album, ConfirmRanking.best(List.of(image, lifecycle, album, twin, noCrop)));
        assertSame(image, ConfirmRanking.best(List.of(noCrop, image)));
        assertNull(ConfirmRanking.best(List.of(lifecycle, noCrop)));
    }
}
