/*
 * Checks the module's intent logic without loading the hook. LaunchOptionsReader turns WeChat's
 * album extras into LaunchOptions. SystemPickerIntents builds the Google Photos, system picker and
 * PRIMARY_ACTION fallback intents from media type and count, and ResultIntents turns a map of
 * result extras into the intent WeChat receives.
 */
package io.github.Fentatia.wechat.picker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Launch options read from WeChat's intent, the picker intents, and the result intent. */
@RunWith(RobolectricTestRunner.class)
public class IntentsTest {
    /**
     * The platform's key for the picker's maximum count, the value of
     * MediaStore.EXTRA_PICK_IMAGES_MAX.
     */
    private static final String PICK_IMAGES_MAX = "android.provider.extra.PICK_IMAGES_MAX";
    private final Application app = RuntimeEnvironment.getApplication();

    private static LaunchOptions options(int maxCount, int mediaType) {
        // Options with sendRaw off and an empty passthrough map.
        return new LaunchOptions(maxCount, mediaType, false, Map.of());
    }

    @Test
    public void launchOptionsComeFromWeChatsExtras() {
        // Max 3 and media type 2 become VIDEO, and CropImage_Compress_Img false turns into sendRaw
        // true. Only the non-empty GalleryUI_ToUser passes through, not the empty to_user or the
        // unrelated key.
        Intent album = new Intent()
                .putExtra("max_select_count", 3)
                .putExtra("query_media_type", 2)
                .putExtra("CropImage_Compress_Img", false)
                .putExtra("GalleryUI_ToUser", "wxid_a")
                .putExtra("to_user", "")
                .putExtra("unrelated", "x");
        LaunchOptions launch = LaunchOptionsReader.fromIntent(album, false);
        assertEquals(3, launch.maxCount);
        assertEquals(LaunchOptions.VIDEO, launch.mediaType);
        assertTrue(launch.sendRaw);
        assertEquals(Map.of("GalleryUI_ToUser", "wxid_a"), launch.passthrough);

        // A null intent gives the defaults of 9, BOTH and no raw send; the second argument, or a
        // send_raw_img extra, switches raw sending on.
        LaunchOptions none = LaunchOptionsReader.fromIntent(null, false);
        assertEquals(9, none.maxCount);
        assertEquals(LaunchOptions.BOTH, none.mediaType);
        assertFalse(none.sendRaw);
        assertTrue(LaunchOptionsReader.fromIntent(new Intent(), true).sendRaw);
        assertTrue(LaunchOptionsReader.fromIntent(new Intent().putExtra("send_raw_img", true), false).sendRaw);
    }

    @Test
    public void photosIntentSetsMimeAndMultiSelectByMediaType() {
        Intent images = SystemPickerIntents.build(app, options(9, LaunchOptions.IMAGE));
        assertEquals("image/*", images.getType());
        assertNull(images.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        // Nine images allow multiple selection with a single MIME type and no EXTRA_MIME_TYPES.
        assertTrue(images.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent video = SystemPickerIntents.build(app, options(1, LaunchOptions.VIDEO));
        assertEquals("video/*", video.getType());
        // With a max of 1 the multi-select extra is left out, not set to false.
        assertFalse(video.hasExtra(Intent.EXTRA_ALLOW_MULTIPLE));

        Intent both = SystemPickerIntents.build(app, options(9, LaunchOptions.BOTH));
        assertEquals("*/*", both.getType());
        // BOTH asks for any type and narrows it with the two MIME types.
        assertArrayEquals(new String[] {"image/*", "video/*"}, both.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test
    public void fallbackCapsTheCountAndPinsAMediaProviderPackage() throws Exception {
        // A picker installed in this package is what the fallback resolves to and pins as the
        // intent's package.
        Hosts.installPicker("com.google.android.providers.media.module", SystemPickerIntents.HYPER_ACTION);
        Intent many = SystemPickerIntents.buildHyperFallback(app, options(150, LaunchOptions.BOTH));
        // 150 is capped at the platform's MediaStore.getPickImagesMaxLimit().
        assertEquals(Math.min(150, MediaStore.getPickImagesMaxLimit()), many.getIntExtra(PICK_IMAGES_MAX, 0));
        assertEquals("com.google.android.providers.media.module", many.getPackage());
        assertNull(many.getType());

        Intent single = SystemPickerIntents.buildHyperFallback(app, options(1, LaunchOptions.IMAGE));
        // A single pick sets no max extra and keeps the image MIME type.
        assertFalse(single.hasExtra(PICK_IMAGES_MAX));
        assertEquals("image/*", single.getType());
    }

    @Test
    public void belowApi33FallbackIsGetContentOrNothing() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Forces API 32 to take the pre-33 branch; the finally block restores the real level for
        // the rest of the sandbox.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            // With nothing installed for PRIMARY_ACTION there is no fallback at all.
            assertNull(SystemPickerIntents.buildHyperFallback(app, options(9, LaunchOptions.BOTH)));
            Hosts.installPicker("com.android.documentsui", SystemPickerIntents.PRIMARY_ACTION);
            Intent documents = SystemPickerIntents.buildHyperFallback(app, options(9, LaunchOptions.BOTH));
            assertEquals(SystemPickerIntents.PRIMARY_ACTION, documents.getAction());
            assertTrue(documents.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
            assertTrue(documents.hasCategory(Intent.CATEGORY_OPENABLE));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void resultIntentCarriesTheMarkerAndTheFirstPathAsData() {
        // Even null extras give an intent carrying the marker, with no data.
        Intent empty = ResultIntents.toIntent(null);
        assertTrue(empty.getBooleanExtra(ResultIntents.RESULT_MARKER, false));
        assertNull(empty.getData());

        Map<String, Object> extras = new LinkedHashMap<>();
        extras.put(WeChatResultContract.VIDEO_LIST, new ArrayList<>(List.of("/v.mp4")));
        extras.put(WeChatResultContract.SEND_RAW, true);
        extras.put("count", 2);
        Intent videos = ResultIntents.toIntent(extras);
        // The first path becomes the data, URI-encoded so "/v.mp4" reads "%2Fv.mp4"; SEND_RAW is
        // carried and the extra "count" key is not.
        assertEquals(Uri.parse("%2Fv.mp4"), videos.getData());
        assertTrue(videos.getBooleanExtra(WeChatResultContract.SEND_RAW, false));
        assertFalse(videos.hasExtra("count"));

        extras.put(WeChatResultContract.CROP_SINGLE, "/s.jpg");
        // Once CROP_SINGLE is present, its path becomes the data in place of the video path.
        assertEquals(Uri.parse("%2Fs.jpg"), ResultIntents.toIntent(extras).getData());
    }
}
