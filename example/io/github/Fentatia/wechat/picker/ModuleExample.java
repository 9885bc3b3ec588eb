/*
 * Runs the module end to end under Robolectric and prints each step's outcome. It opens the
 * settings screen with logging switched on and loads the hook through Hosts.load; the hook has to
 * be loaded before any hooked call. WeChat's album launch and the picker's answer then go through
 * the hooked framework methods, first with the default picker and then with only a system picker
 * installed. The album screen is then resumed, its injected button clicked and a picked result fed
 * back, showing the preview intent and the seeded album. Last, it waits for the hook's log line to
 * reach the provider's file and resumes settings to display it.
 */
package io.github.Fentatia.wechat.picker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.TextView;

import com.tencent.mm.plugin.gallery.ui.AlbumPreviewUI;
import com.tencent.mm.ui.chatting.ChattingUI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the module the way its hosts start it and prints what comes back; it asserts nothing.
 * Start it with: mvn test -Dtest=ModuleExample
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {
    @Test
    public void run() throws Throwable {
        // Robolectric's sandbox application, whose package manager, files directory and shadow
        // state every later step shares.
        Application app = RuntimeEnvironment.getApplication();

        // a. Android: the module's app from its launcher, "record logs" turned on.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so the views exist before findViewById is called
        // on them.
        ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class, launcher).setup();
        ((Switch) settings.get().findViewById(R.id.switch_log)).setChecked(true);
        print("a. settings", text(settings.get(), R.id.version_text) + " | " + text(settings.get(), R.id.status_banner));

        // b. Xposed: assets/xposed_init names the hook, loaded into WeChat's main process.
        Hosts.load();
        // loadLines holds what was logged during Hosts.load, and only the discovery lines are
        // printed from it.
        for (String line : Hosts.loadLines) if (line.contains("dexkit")) print("b. discovery", line);

        // c. WeChat's chat opens its album for a result; the hook swaps the picker.
        ChattingUI chat = Robolectric.buildActivity(ChattingUI.class).setup().get();
        // Going through Hosts.startForResult runs the hooked execStartActivity, so the recorded
        // launch is whatever the hook put in place of WeChat's album intent.
        Hosts.startForResult(chat, chat.albumIntent(9), ChattingUI.ALBUM_REQUEST);
        // getNextStartedActivityForResult consumes the recorded launch, so the next print sees
        // only the second launch.
        print("c. Android receives", shadowOf(chat).getNextStartedActivityForResult().intent);

        // With activity checking on, a launch that resolves to no registered activity fails, so
        // the default picker cannot start and the hook turns to the system picker installed next.
        shadowOf(app).checkActivities(true);
        Hosts.installSystemPicker();
        Hosts.startForResult(chat, chat.albumIntent(9), ChattingUI.ALBUM_REQUEST);
        print("c. without Google Photos", shadowOf(chat).getNextStartedActivityForResult().intent);
        // Switched off again so the button and preview launches below succeed without registered
        // activities.
        shadowOf(app).checkActivities(false);

        // A JPEG and an MP4 are served by content URIs; the hook imports them off the main thread,
        // so the chat has no result yet.
        Hosts.dispatchResult(chat, ChattingUI.ALBUM_REQUEST, Activity.RESULT_OK,
                Hosts.picked("photo.jpg", "image/jpeg", "clip.mp4", "video/mp4"));
        // Idles the main looper until the import delivers its result to the chat.
        Hosts.await(() -> chat.resultCode != null);
        print("c. chat receives " + chat.resultCode, chat.result.getExtras());

        // d. The album screen resumes; its button opens the picker and hands the import over.
        Intent albumIntent = chat.albumIntent(9);
        AlbumPreviewUI album = Robolectric.buildActivity(AlbumPreviewUI.class, albumIntent).setup().get();
        // Gives the album the chat as its caller, as when the chat starts it for a result.
        shadowOf(album).setCallingActivity(chat.getComponentName());
        // The hooked callActivityOnResume is what places the button that is looked up next.
        Hosts.resume(album);
        TextView button = album.findViewById(AlbumButton.ID);
        print("d. album button", button.getText());
        button.performClick();
        print("d. button starts", shadowOf(album).getNextStartedActivityForResult().intent);
        // The picked result comes back under MainHook.INJECT_RC, the request code the button's
        // launch used.
        Hosts.dispatchResult(album, MainHook.INJECT_RC, Activity.RESULT_OK,
                Hosts.picked("beach.jpg", "image/jpeg", "waves.mp4", "video/mp4"));
        // peek leaves the launch recorded so the next line can consume it once the off-thread
        // import has started the preview.
        Hosts.await(() -> shadowOf(album).peekNextStartedActivityForResult() != null);
        Intent preview = shadowOf(album).getNextStartedActivityForResult().intent;
        print("d. preview opened", preview.getComponent().getClassName());
        print("d. preview media items", describe(preview.getParcelableArrayListExtra(GalleryHandoff.EXTRA_PREVIEW_MEDIA_ITEMS)));
        print("d. album seeded", album.selectedPaths + " " + describe(album.selectedItems));
        print("d. GalleryCore seeded", describe(sa3.p0.previewList) + " selected=" + sa3.p0.selected.size());

        // Builds the result the preview would return: a crop list of the album's seeded paths.
        Intent sent = new Intent().putStringArrayListExtra(WeChatResultContract.CROP_LIST, new ArrayList<>(album.selectedPaths));
        Hosts.dispatchResult(album, GalleryHandoff.PREVIEW_REQUEST, Activity.RESULT_OK, sent);
        // After the preview's OK result the album finishes and passes that result on to its own
        // caller.
        print("d. album finishing " + album.isFinishing() + ", result for its caller", shadowOf(album).getResultIntent().getExtras());

        // e. The settings screen, resumed, shows what the hook logged through the provider.
        Hosts.await(() -> LogStore.readAll(LogCollectorProvider.logFile(app)).contains("forwarded preview result"));
        // Pausing and resuming makes the settings screen fill its log views again.
        settings.pause().resume();
        print("e. " + text(settings.get(), R.id.log_status), text(settings.get(), R.id.log_preview));
    }

    private static String text(Activity activity, int id) {
        // Assumes the id names a TextView; a missing view ends in a NullPointerException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String describe(List<?> items) {
        StringBuilder out = new StringBuilder();
        // One indented line per item, each produced by fields().
        for (Object item : items) out.append("\n    ").append(fields(item));
        return out.toString();
    }

    private static String fields(Object item) {
        StringBuilder out = new StringBuilder(item.getClass().getSimpleName());
        // Walks from the item's class up to Object, so a subclass's own fields come before those
        // it inherits.
        for (Class<?> c = item.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try {
                    // Fields that reflection refuses to read are left out, not reported.
                    out.append(' ').append(f.getName()).append('=').append(f.get(item));
                } catch (IllegalAccessException ignored) {
                }
            }
        }
        return out.toString();
    }

    /**
     * Intents print as toUri(0) and Bundles as one key=value line per extra; any other value, null
     * included, prints through string concatenation.
     */
    private static void print(String step, Object value) {
        if (value instanceof Intent) value = ((Intent) value).toUri(0);
        if (value instanceof Bundle) {
            Bundle extras = (Bundle) value;
            StringBuilder out = new StringBuilder();
            for (String key : extras.keySet()) out.append("\n    ").append(key).append('=').append(extras.get(key));
            value = out;
        }
        System.out.println(step + ": " + value);
    }
}
