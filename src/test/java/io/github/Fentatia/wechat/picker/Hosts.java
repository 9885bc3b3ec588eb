package io.github.Fentatia.wechat.picker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.android.photopicker.PickedMediaProvider;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The hosts' part, for the tests and the example: the Xposed framework loading the module into
 * WeChat's main process, Android running WeChat's calls through the hooked members, and the
 * photo picker handing back files.
 */
final class Hosts {
    static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0, 16, 'J', 'F', 'I', 'F', 0};
    static final byte[] MP4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'm', 'p', '4', '1'};

    /** What the module logged while it was loaded, discovery included. */
    static List<String> loadLines;

    private Hosts() {
    }

    /** Loads the module into WeChat once per sandbox, as the framework does once per process. */
    static synchronized void load() throws Throwable {
        if (loadLines != null) return;
        Application app = RuntimeEnvironment.getApplication();
        String hookClass;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
            hookClass = in.readLine().trim();
        }
        Object module = Class.forName(hookClass).getDeclaredConstructor().newInstance();
        IXposedHookZygoteInit.StartupParam startup = new IXposedHookZygoteInit.StartupParam();
        startup.modulePath = new File("target/resources.ap_").getAbsolutePath();
        ((IXposedHookZygoteInit) module).initZygote(startup);

        ShadowApplication.setProcessName(MainHook.TARGET);
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = MainHook.TARGET;
        param.classLoader = Hosts.class.getClassLoader();
        ((IXposedHookLoadPackage) module).handleLoadPackage(param);
        // Discovery runs off-thread; on these machines it ends when DexKit's native scanner fails to load.
        await(() -> logged("libdexkit load failed"));
        loadLines = lines();
    }

    static Method method(Class<?> c, String name, Class<?>... types) {
        try {
            return c.getDeclaredMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new AssertionError(e);
        }
    }

    /** Activity.startActivityForResult's call, through the hooked Instrumentation.execStartActivity. */
    static Object startForResult(Activity caller, Intent intent, int requestCode) throws Throwable {
        Instrumentation instrumentation = ReflectionHelpers.getField(caller, "mInstrumentation");
        return XposedBridge.callHooked(method(Instrumentation.class, "execStartActivity", Context.class,
                        IBinder.class, IBinder.class, Activity.class, Intent.class, int.class, Bundle.class),
                instrumentation, caller, null, null, caller, intent, requestCode, null);
    }

    static Method dispatchActivityResult() {
        return method(Activity.class, "dispatchActivityResult", String.class, int.class, int.class, Intent.class,
                String.class);
    }

    /** Android's delivery of a result, through the hooked Activity.dispatchActivityResult. */
    static void dispatchResult(Activity activity, int requestCode, int resultCode, Intent data) throws Throwable {
        XposedBridge.callHooked(dispatchActivityResult(), activity, null, requestCode, resultCode, data, "ACTIVITY_RESULT");
    }

    /** Android resuming an activity, through the hooked Instrumentation.callActivityOnResume. */
    static void resume(Activity activity) throws Throwable {
        Instrumentation instrumentation = ReflectionHelpers.getField(activity, "mInstrumentation");
        XposedBridge.callHooked(method(Instrumentation.class, "callActivityOnResume", Activity.class),
                instrumentation, activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A system photo picker that answers ACTION_PICK_IMAGES, as on a device without Google Photos. */
    static void installSystemPicker() throws Exception {
        installPicker(SystemPickerIntents.HYPER_PICKER_PACKAGE, SystemPickerIntents.HYPER_ACTION);
    }

    /** A picker in packageName for action; like the real ones, it answers typed and untyped requests. */
    static void installPicker(String packageName, String action) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".PickActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        for (IntentFilter filter : new IntentFilter[] {new IntentFilter(action, "*/*"), new IntentFilter(action)}) {
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_OPENABLE);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /** The photo picker's result: each file by content:// URI, the first as data, all as clip. */
    static Intent picked(String... namesAndMimes) throws Exception {
        Intent data = new Intent();
        ClipData clip = null;
        for (int i = 0; i < namesAndMimes.length; i += 2) {
            Uri uri = serve(namesAndMimes[i], namesAndMimes[i + 1].startsWith("video/") ? MP4 : JPEG, namesAndMimes[i + 1]);
            if (clip == null) {
                clip = ClipData.newRawUri("picked", uri);
                data.setData(uri);
            } else {
                clip.addItem(new ClipData.Item(uri));
            }
        }
        data.setClipData(clip);
        return data;
    }

    /** A file the photo picker hands out. */
    static Uri serve(String name, byte[] bytes, String mime) throws Exception {
        Robolectric.setupContentProvider(PickedMediaProvider.class, PickedMediaProvider.AUTHORITY);
        return PickedMediaProvider.serve(RuntimeEnvironment.getApplication(), name, bytes, mime);
    }

    /** Runs the main looper until the condition holds, while the module imports off-thread. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    static List<String> lines() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Logx.TAG)) out.add(item.msg);
        return out;
    }

    static boolean logged(String part) {
        for (String line : lines()) if (line.contains(part)) return true;
        return false;
    }
}
