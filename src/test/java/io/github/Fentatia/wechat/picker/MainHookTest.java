/*
 * Drives the loaded hook through the hooked framework calls Android would make, one group per job.
 * The jobs are the album launch swapped for a picker, picked files imported into WeChat's result
 * extras, and the album screen's button handing the import to the preview. The last two are
 * discovery during load and the media-item factory for registered videos. Before each test the
 * module is loaded through Hosts.load, which loads it only once per sandbox, and a new ChattingUI
 * is built. The hook reads preferences at each call, so setPref changes only the calls made after
 * it.
 */
package io.github.Fentatia.wechat.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import com.android.photopicker.PickedMediaProvider;
import com.tencent.mm.plugin.gallery.model.GalleryItem;
import com.tencent.mm.plugin.gallery.ui.AlbumPreviewUI;
import com.tencent.mm.ui.chatting.ChattingUI;

import de.robv.android.xposed.XposedBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1 to 5, run from MainHook as Xposed loads it, through the hooked calls. */
@RunWith(RobolectricTestRunner.class)
public class MainHookTest {
    private Application app;
    private ChattingUI chat;

    @Before
    public void load() throws Throwable {
        Hosts.load();
        app = RuntimeEnvironment.getApplication();
        // albumIntent(n) on this chat gives WeChat's album intent with a max count of n.
        chat = Robolectric.buildActivity(ChattingUI.class).setup().get();
    }

    private void setPref(String key, boolean value) {
        // commit writes at once, so the very next hooked call sees the new value.
        app.getSharedPreferences(ModulePrefs.NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    private Intent started(Activity activity) {
        // Consumes the next recorded for-result launch; if there is none, this throws a
        // NullPointerException.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Builds an album from the chat's intent, with the chat as caller, and resumes it through the
     * hook so the button is placed.
     */
    private AlbumPreviewUI album(int maxCount) throws Throwable {
        AlbumPreviewUI album = Robolectric.buildActivity(AlbumPreviewUI.class, chat.albumIntent(maxCount)).setup().get();
        shadowOf(album).setCallingActivity(chat.getComponentName());
        Hosts.resume(album);
        return album;
    }

    // Job 1

    @Test
    public void albumForResultGetsGooglePhotosThenTheSystemPicker() throws Throwable {
        Hosts.startForResult(chat, chat.albumIntent(9), ChattingUI.ALBUM_REQUEST);
        Intent photos = started(chat);
        assertEquals(SystemPickerIntents.PHOTOS_ACTIVITY, photos.getComponent().getClassName());
        assertTrue(photos.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // With Google Photos unresolvable, the hook falls back to the installed system picker,
        // carrying the max count of 4 as PICK_IMAGES_MAX.
        shadowOf(app).checkActivities(true);
        Hosts.installSystemPicker();
        Hosts.startForResult(chat, chat.albumIntent(4), ChattingUI.ALBUM_REQUEST);
        Intent system = started(chat);
        assertEquals(SystemPickerIntents.HYPER_ACTION, system.getAction());
        assertEquals(SystemPickerIntents.HYPER_PICKER_PACKAGE, system.getPackage());
        assertEquals(4, system.getIntExtra("android.provider.extra.PICK_IMAGES_MAX", 0));
    }

    @Test
    public void launchNotForResultOrWithReplaceOffIsLeftAlone() throws Throwable {
        // Request code -1 means no result is expected, so the album intent is started unchanged.
        Hosts.startForResult(chat, chat.albumIntent(9), -1);
        assertEquals(AlbumPreviewUI.class.getName(), started(chat).getComponent().getClassName());

        setPref(ModulePrefs.KEY_REPLACE, false);
        Hosts.startForResult(chat, chat.albumIntent(9), ChattingUI.ALBUM_REQUEST);
        assertEquals(AlbumPreviewUI.class.getName(), started(chat).getComponent().getClassName());
    }

    @Test
    public void launchErrorOtherThanMissingActivityReachesTheCaller() throws Throwable {
        IllegalStateException failure = new IllegalStateException("binder died");
        // The replaced Instrumentation makes the original launch throw, and the hook must pass
        // this error on as the same object.
        ReflectionHelpers.setField(chat, "mInstrumentation", new Instrumentation() {
            @Override
            public ActivityResult execStartActivity(Context who, IBinder thread, IBinder token, Activity target,
                                                    Intent intent, int requestCode, Bundle options) {
                throw failure;
            }
        });
        try {
            Hosts.startForResult(chat, chat.albumIntent(9), ChattingUI.ALBUM_REQUEST);
            // Reached only if the launch returned normally.
            throw new AssertionError("no throwable");
        } catch (IllegalStateException e) {
            assertSame(failure, e);
        }
    }

    // Job 2

    @Test
    public void pickedFilesAreImportedAndReturnedInWeChatsExtras() throws Throwable {
        Hosts.startForResult(chat, chat.albumIntent(9), ChattingUI.ALBUM_REQUEST);
        Hosts.dispatchResult(chat, ChattingUI.ALBUM_REQUEST, Activity.RESULT_OK,
                Hosts.picked("a.jpg", "image/jpeg", "b.mp4", "video/mp4"));
        // The import runs off the main thread, so right after dispatch the chat has no result yet.
        assertNull(chat.resultCode);
        Hosts.await(() -> chat.resultCode != null);

        assertEquals(Activity.RESULT_OK, (int) chat.resultCode);
        List<String> images = chat.result.getStringArrayListExtra(WeChatResultContract.CROP_LIST);
        List<String> videos = chat.result.getStringArrayListExtra(WeChatResultContract.VIDEO_LIST);
        assertEquals(1, images.size());
        assertEquals(1, videos.size());
        // Each copied file has exactly the served length, so the bytes were copied, not just the
        // paths.
        assertTrue(images.get(0).endsWith(".jpg") && new File(images.get(0)).length() == Hosts.JPEG.length);
        assertTrue(videos.get(0).endsWith(".mp4") && new File(videos.get(0)).length() == Hosts.MP4.length);
        // MIX_LIST keeps the pick order across images and videos.
        assertEquals(List.of(images.get(0), videos.get(0)),
                chat.result.getStringArrayListExtra(WeChatResultContract.MIX_LIST));
        // The album intent's GalleryUI_ToUser extra is carried into the result.
        assertEquals("wxid_friend", chat.result.getStringExtra("GalleryUI_ToUser"));
    }

    @Test
    public void cancelPassesThroughAndNothingReadableGivesACancel() throws Throwable {
        Hosts.startForResult(chat, chat.albumIntent(9), ChattingUI.ALBUM_REQUEST);
        Hosts.dispatchResult(chat, ChattingUI.ALBUM_REQUEST, Activity.RESULT_CANCELED, null);
        // A cancel reaches the chat at once, with no import and no await.
        assertEquals(Activity.RESULT_CANCELED, (int) chat.resultCode);

        // Cleared so the await below waits for the new result.
        chat.resultCode = null;
        Hosts.startForResult(chat, chat.albumIntent(9), ChattingUI.ALBUM_REQUEST);
        // A URI under the picker's authority that was never served, so nothing can be read and the
        // chat gets a cancel with no data, plus a toast.
        Intent unreadable = new Intent().setData(Uri.parse("content://" + PickedMediaProvider.AUTHORITY + "/gone.jpg"));
        Hosts.dispatchResult(chat, ChattingUI.ALBUM_REQUEST, Activity.RESULT_OK, unreadable);
        Hosts.await(() -> chat.resultCode != null);
        assertEquals(Activity.RESULT_CANCELED, (int) chat.resultCode);
        assertNull(chat.result);
        assertEquals("沒有匯入到可讀的照片或影片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionOverTheMaxIsCut() throws Throwable {
        Hosts.startForResult(chat, chat.albumIntent(1), ChattingUI.ALBUM_REQUEST);
        Hosts.dispatchResult(chat, ChattingUI.ALBUM_REQUEST, Activity.RESULT_OK,
                Hosts.picked("one.jpg", "image/jpeg", "two.jpg", "image/jpeg"));
        Hosts.await(() -> chat.resultCode != null);
        // Two picks against a max of 1 are cut to one.
        assertEquals(1, chat.result.getStringArrayListExtra(WeChatResultContract.CROP_LIST).size());
    }

    @Test
    public void requestCodeIsMatchedOnTheSecondInteger() throws Throwable {
        Hosts.startForResult(chat, chat.albumIntent(9), ChattingUI.ALBUM_REQUEST);
        // RESULT_OK, which is -1, sits in the first integer and ALBUM_REQUEST in the second, and
        // the hook still takes this as its album result.
        XposedBridge.callHooked(Hosts.dispatchActivityResult(),
                chat, null, Activity.RESULT_OK, ChattingUI.ALBUM_REQUEST, Hosts.picked("c.jpg", "image/jpeg"), "r");
        // The match starts the import, whose overlay stays up until the result is delivered.
        assertNotNull(chat.getWindow().getDecorView().findViewById(ImportOverlay.ID));
        // Waits for the overlay to go so the import has delivered before the test ends.
        Hosts.await(() -> chat.getWindow().getDecorView().findViewById(ImportOverlay.ID) == null);
    }

    // Job 3

    @Test
    public void albumButtonHandsTheImportToThePreviewAndForwardsItsResult() throws Throwable {
        AlbumPreviewUI album = album(9);
        View button = album.findViewById(AlbumButton.ID);
        button.performClick();
        assertEquals(SystemPickerIntents.PHOTOS_ACTIVITY, started(album).getComponent().getClassName());

        // Emptied so the size asserted below counts only this import's entries.
        sa3.p0.selected.clear();
        Hosts.dispatchResult(album, MainHook.INJECT_RC, Activity.RESULT_OK,
                Hosts.picked("d.jpg", "image/jpeg", "e.mp4", "video/mp4"));
        // peek waits without consuming; started() then takes the preview launch.
        Hosts.await(() -> shadowOf(album).peekNextStartedActivityForResult() != null);
        Intent preview = started(album);
        assertEquals(PreviewPlan.CLASS_NAME, preview.getComponent().getClassName());
        ArrayList<GalleryItem.MediaItem> items =
                preview.getParcelableArrayListExtra(GalleryHandoff.EXTRA_PREVIEW_MEDIA_ITEMS);
        // The image item is type 1 and the video comes out as a VideoMediaItem.
        assertEquals(1, items.get(0).type);
        assertTrue(items.get(1) instanceof GalleryItem.VideoMediaItem);
        assertEquals(2, album.selectedPaths.size());
        assertEquals(2, album.selectedItems.size());
        assertEquals(2, sa3.p0.previewList.size());
        assertEquals(2, sa3.p0.selected.size());

        Intent sent = new Intent().putStringArrayListExtra(WeChatResultContract.CROP_LIST, new ArrayList<>(album.selectedPaths));
        Hosts.dispatchResult(album, GalleryHandoff.PREVIEW_REQUEST, Activity.RESULT_OK, sent);
        assertTrue(album.isFinishing());
        // The preview's OK result is handed on as the very same intent, and the album's own result
        // handler never runs.
        assertSame(sent, shadowOf(album).getResultIntent());
        assertNull(album.resultCode);

        // A cancelled preview is not forwarded; it reaches the album's own handler.
        Hosts.dispatchResult(album, GalleryHandoff.PREVIEW_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, (int) album.resultCode);
    }

    @Test
    public void buttonCancelIsSwallowedAndTheSwitchRemovesTheButton() throws Throwable {
        AlbumPreviewUI album = album(9);
        album.findViewById(AlbumButton.ID).performClick();
        // A cancel from the button's picker is swallowed, so the album's handler sees nothing.
        Hosts.dispatchResult(album, MainHook.INJECT_RC, Activity.RESULT_CANCELED, null);
        assertNull(album.resultCode);

        setPref(ModulePrefs.KEY_BUTTON, false);
        // With the button switch off, the hooked resume removes the button.
        Hosts.resume(album);
        assertNull(album.findViewById(AlbumButton.ID));
    }

    @Test
    public void buttonWithNoPickerToastsAndExpectsNoResult() throws Throwable {
        AlbumPreviewUI album = album(9);
        // No activity resolves, so the click only shows a toast and no picker result is pending.
        shadowOf(app).checkActivities(true);
        album.findViewById(AlbumButton.ID).performClick();
        assertEquals("無法開啟 Google 相簿", ShadowToast.getTextOfLatestToast());
        // With no pending launch, the cancel under INJECT_RC reaches the album's own handler.
        Hosts.dispatchResult(album, MainHook.INJECT_RC, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, (int) album.resultCode);
    }

    // Job 4

    @Test
    public void discoveryScansWeChatsApkInTheMainProcess() {
        // The library is extracted from the module package; only loading it, built for Android's C library, fails here.
        assertTrue(Hosts.loadLines.stream().anyMatch(line -> line.startsWith("libdexkit load failed: java.lang.UnsatisfiedLinkError")
                && line.contains("code_cache/libdexkit.so")));
        // No "dexkit skipped" line means discovery ran in the main process and was not skipped.
        assertFalse(Hosts.loadLines.stream().anyMatch(line -> line.startsWith("dexkit skipped")));
    }

    // Job 5

    @Test
    public void mediaItemFactoryGivesARegisteredVideoItsItem() throws Throwable {
        // Real bytes are written, while Robolectric's retriever reports only the metadata and
        // frame registered below for this path.
        File video = new File(app.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(Hosts.MP4);
        }
        String path = video.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4200");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(8, 8,
                Bitmap.Config.ARGB_8888));
        // extractVideoMeta reads those values and registers the video, and the factory call below
        // relies on that entry.
        VideoRegistry.VideoMeta meta = MediaImporter.extractVideoMeta(app, path);

        // Called through the hook with an image type and MIME type, the factory still returns a
        // video item filled from the registry.
        Object item = XposedBridge.callHooked(Hosts.method(GalleryItem.MediaItem.class, "a", int.class, long.class,
                String.class, String.class, String.class), null, 1, 0L, path, path, "image/jpeg");
        GalleryItem.VideoMediaItem videoItem = (GalleryItem.VideoMediaItem) item;
        assertEquals(2, videoItem.type);
        assertEquals(meta.syntheticId, videoItem.id);
        // The registry's synthetic ids are negative.
        assertTrue(videoItem.id < 0);
        assertNotNull(meta.thumbPath);
        assertEquals(meta.thumbPath, videoItem.thumb);
        assertEquals("video/mp4", videoItem.mime);
        assertEquals(4200, videoItem.z);
        assertEquals(1920, videoItem.A);
        assertEquals(1080, videoItem.B);
    }
}
