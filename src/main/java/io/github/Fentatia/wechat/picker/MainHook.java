/*
 * Runs inside WeChat's process and replaces its album picker with a system photo picker. A hook on
 * execStartActivity rewrites for-result launches of a picker class into a system picker Intent and
 * records a Pending entry keyed by caller activity and request code. A hook on
 * dispatchActivityResult takes that entry back, suppresses the original dispatch and imports the
 * picked media on the IO thread. Back on the UI thread it replays a synthesized result through the
 * original method or hands it to GalleryHandoff. A resume hook adds a button to picker activities
 * that starts the same flow with INJECT_RC. Picker class names found by a DexKit scan are shared
 * through DISCOVERED.
 */
package io.github.Fentatia.wechat.picker;

import android.app.Activity;
import android.app.AndroidAppHelper;
import android.app.Application;
import android.app.Instrumentation;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.Toast;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.IXposedHookZygoteInit;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainHook implements IXposedHookLoadPackage, IXposedHookZygoteInit {

    /**
     * Only this package's processes get any hooks.
     */
    static final String TARGET = "com.tencent.mm";
    /** Request code for picker launches started from the injected button. */
    static final int INJECT_RC = 24_337;

    /**
     * Filled from the zygote startup parameters, before any package is loaded.
     */
    static volatile String modulePath;

    /**
     * Launch recorded between the picker start and its result. launch holds the options needed to
     * build WeChat's result, and injected tells whether the button started it, which decides how a
     * cancel and a delivery are handled.
     */
    static final class Pending {
        final LaunchOptions launch;
        final boolean injected;
        Pending(LaunchOptions launch, boolean injected) {
            this.launch = launch;
            this.injected = injected;
        }
    }

    /** Discovered picker class names. Shared between hooks (read on arbitrary threads). */
    private static final Set<String> DISCOVERED = ConcurrentHashMap.newKeySet();

    /**
     * Runs the DexKit scan and media imports one at a time off the UI thread; the daemon flag
     * keeps it from holding the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WeChatSysPicker");
        t.setDaemon(true);
        return t;
    });

    private static final Object LOCK = new Object();
    /**
     * Pending launches per activity and request code. Weak keys let a destroyed activity's entries
     * be collected, and every access goes through LOCK because WeakHashMap is not thread-safe.
     */
    private static final Map<Activity, Map<Integer, Pending>> PENDING = new WeakHashMap<>();

    /** Set while WE call dispatchActivityResult so the before-hook does not recurse. */
    private static final ThreadLocal<Boolean> BYPASS = new ThreadLocal<>();

    @Override
    public void initZygote(StartupParam startupParam) {
        modulePath = startupParam.modulePath;
    }

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        if (!TARGET.equals(lpparam.packageName)) return;

        String proc = processName();
        Logx.i("loaded in " + proc);

        // The hooks are installed in every WeChat process, while the class scan is limited by
        // shouldScan.
        hookExecStart();
        hookDispatchResult();
        hookResume();
        MediaItemHook.install(lpparam.classLoader);
        scheduleDiscover(proc);
    }

    // The picker launch is rewritten at Instrumentation.execStartActivity, before the Intent
    // reaches the system.

    private void hookExecStart() {
        try {
            XposedBridge.hookAllMethods(Instrumentation.class, "execStartActivity", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    try {
                        onExecStart(p);
                    } catch (Throwable t) {
                        Logx.i("execStart hook error: " + t);
                    }
                }
            });
            Logx.i("hooked Instrumentation.execStartActivity");
        } catch (Throwable t) {
            Logx.i("execStart hook failed: " + t);
        }
    }

    private void onExecStart(XC_MethodHook.MethodHookParam p) {
        int intentIdx = -1;
        Intent intent = null;
        // The first Intent argument is used, whichever overload of execStartActivity was called.
        for (int i = 0; i < p.args.length; i++) {
            if (p.args[i] instanceof Intent) {
                intent = (Intent) p.args[i];
                intentIdx = i;
                break;
            }
        }
        if (intent == null || intent.getComponent() == null) return;

        String target = intent.getComponent().getClassName();
        if (!PickerClassMatcher.isPickerClass(target, DISCOVERED)) return; // not the picker

        ModulePrefs prefs = ModulePrefs.load();
        if (!prefs.replacePicker) {
            Logx.i("replace off, keep " + target);
            return;
        }

        Activity caller = findActivity(p.args);
        // A plain start passes a negative request code, so such launches are left alone, and there
        // is no result to intercept anyway.
        int requestCode = requestCodeAfter(p.args, intentIdx);
        if (requestCode < 0) {
            // Launches that are not for-result pass through untouched.
            Logx.i("album start is not for-result (" + target + " rc=" + requestCode
                    + "), leaving AlbumPreviewUI up for the Google 相簿 button");
            return;
        }
        if (caller == null) {
            Logx.i("album start has no caller activity (" + target + " rc=" + requestCode + ")");
            return;
        }

        LaunchOptions launch = LaunchOptionsReader.fromIntent(intent, prefs.forceRaw);
        Intent external = SystemPickerIntents.build(caller, launch);
        if (external == null) return;

        // The entry is stored before launching so dispatch can match it. The error and no-fallback
        // paths remove it with take, while the fallback path keeps it because that launch reuses
        // the same request code.
        remember(caller, requestCode, new Pending(launch, false));
        int replaced = launchPhotos(p, intentIdx, external);
        if (replaced == LAUNCH_OK) {
            Logx.i("replaced " + target + " with Google Photos ExternalPicker rc=" + requestCode
                    + " max=" + launch.maxCount + " media=" + launch.mediaType
                    + " raw=" + launch.sendRaw);
        } else if (replaced == LAUNCH_ERROR) {
            take(caller, requestCode);
        } else {
            Intent fallback = SystemPickerIntents.buildHyperFallback(caller, launch);
            if (fallback == null) {
                take(caller, requestCode);
                Logx.i("Google Photos ExternalPicker failed and no Hyper fallback is available");
                return;
            }
            // Replacing the argument lets the original execStartActivity run with the fallback
            // Intent and the unchanged request code.
            p.args[intentIdx] = fallback;
            Logx.i("Google Photos ExternalPicker unavailable, falling back to ACTION_PICK_IMAGES rc=" + requestCode);
        }
    }

    private static final int LAUNCH_OK = 0;
    private static final int LAUNCH_FALLBACK = 1;
    private static final int LAUNCH_ERROR = 2;

    /**
     * Calls the original execStartActivity with the external Intent and makes its return value the
     * hooked call's result, so WeChat's own picker is not started. A missing or not-permitted
     * activity gives LAUNCH_FALLBACK; any other failure sets the unwrapped cause as the thrown
     * exception and gives LAUNCH_ERROR.
     */
    private int launchPhotos(XC_MethodHook.MethodHookParam p, int intentIdx, Intent external) {
        // Cloned so p.args still holds the original Intent if the fallback path needs it.
        Object[] args = p.args.clone();
        args[intentIdx] = external;
        try {
            Object result = XposedBridge.invokeOriginalMethod(p.method, p.thisObject, args);
            p.setResult(result);
            return LAUNCH_OK;
        } catch (Throwable t) {
            Throwable missing = activityMissing(t);
            if (missing != null) {
                Logx.i("Google Photos ExternalPicker failed: " + missing);
                return LAUNCH_FALLBACK;
            }
            // invokeOriginalMethod wraps the target's exception, so the cause is rethrown instead
            // of the wrapper.
            Throwable original = t.getCause() != null ? t.getCause() : t;
            Logx.i("Google Photos ExternalPicker error: " + original);
            p.setThrowable(original);
            return LAUNCH_ERROR;
        }
    }

    /**
     * Walks the cause chain looking for ActivityNotFoundException or SecurityException. It stops
     * on a self-referencing cause so it cannot loop forever.
     */
    private static Throwable activityMissing(Throwable t) {
        Throwable current = t;
        while (current != null) {
            if (current instanceof ActivityNotFoundException || current instanceof SecurityException) {
                return current;
            }
            Throwable next = current.getCause();
            if (next == null || next == current) return null;
            current = next;
        }
        return null;
    }

    // Result delivery: the picker's result is intercepted in dispatchActivityResult, imported
    // off-thread and then handed back to WeChat.

    private void hookDispatchResult() {
        try {
            XposedBridge.hookAllMethods(Activity.class, "dispatchActivityResult", new XC_MethodHook() {
                @Override protected void beforeHookedMethod(MethodHookParam p) {
                    // BYPASS is true only while deliver replays a result, so the replay reaches
                    // the original method without being intercepted again.
                    if (Boolean.TRUE.equals(BYPASS.get())) return;
                    try {
                        onDispatch(p);
                    } catch (Throwable t) {
                        Logx.i("dispatch hook error: " + t);
                    }
                }
            });
            Logx.i("hooked Activity.dispatchActivityResult");
        } catch (Throwable t) {
            Logx.i("dispatch hook failed: " + t);
        }
    }

    private void onDispatch(XC_MethodHook.MethodHookParam p) {
        if (!(p.thisObject instanceof Activity)) return;
        Activity activity = (Activity) p.thisObject;

        // Pick the actual requestCode / resultCode ints out of the args (frameworks differ in order).
        int firstIntIdx = -1, secondIntIdx = -1, intentIdx = -1;
        // Records the first two Integer arguments and the first Intent; for example, args (who, 5,
        // -1, data) give firstIntIdx 1, secondIntIdx 2 and intentIdx 3.
        for (int i = 0; i < p.args.length; i++) {
            Object a = p.args[i];
            if (a instanceof Integer) {
                if (firstIntIdx < 0) firstIntIdx = i;
                else if (secondIntIdx < 0) secondIntIdx = i;
            } else if (a instanceof Intent && intentIdx < 0) {
                intentIdx = i;
            }
        }
        // Without any integer there is no code to match, so the dispatch runs unchanged.
        if (firstIntIdx < 0) return;

        int firstValue = (Integer) p.args[firstIntIdx];
        int secondValue = secondIntIdx >= 0 ? (Integer) p.args[secondIntIdx] : 0;

        // Match the pending launch on either integer.
        Pending pending = take(activity, firstValue);
        // By default the first integer is the request code and the second is the result code. If
        // only one integer exists, resultCode is 0 and resultIdx is -1.
        int resultCode = secondValue;
        int resultIdx = secondIntIdx;
        // For example, with first=-1 and second=5 and an entry stored for 5, the second lookup
        // matches, so resultCode becomes -1 (RESULT_OK) and resultIdx points at the first integer.
        if (pending == null && secondIntIdx >= 0) {
            pending = take(activity, secondValue);
            if (pending != null) {
                // The first integer is the result code.
                resultCode = firstValue;
                resultIdx = firstIntIdx;
                Logx.i("matched request code on the second integer");
            }
        }
        // An unmatched code is only checked for a preview result to forward; otherwise the original
        // dispatch runs.
        if (pending == null) {
            forwardPreviewResultIfNeeded(activity, firstValue, secondValue, intentIdx, p);
            return;
        }

        Intent data = (intentIdx >= 0 && p.args[intentIdx] instanceof Intent)
                ? (Intent) p.args[intentIdx] : null;
        // Already a result produced by this module? leave it be.
        if (data != null && data.getBooleanExtra("wechat_sys_picker_result", false)) return;

        // A cancel or a missing Intent ends the flow here; the pending entry has already been
        // removed by take.
        if (resultCode != Activity.RESULT_OK || data == null) {
            Logx.i("picker cancelled, injected=" + pending.injected);
            if (pending.injected) {
                p.setResult(null); // suppress the result of our own launch
            }
            return; // non-injected: let WeChat's cancel run untouched
        }

        // User selected: suppress the picker's own success handling, show overlay, import off-thread.
        p.setResult(null);
        try {
            ImportOverlay.show(activity);
        } catch (Throwable t) {
            Logx.i("overlay failed: " + t);
        }

        // The arguments are copied because the import finishes later on IO and is replayed through
        // the original method. The indices found here mark where the new result code and Intent go
        // in that copy.
        final Object[] snapshot = p.args.clone();
        final Member method = p.method;
        final Pending pend = pending;
        final int replayResultIdx = resultIdx;
        final int replayIntentIdx = intentIdx;
        IO.execute(() -> finishImport(activity, pend, data, snapshot, method,
                replayResultIdx, replayIntentIdx));
    }

    /**
     * Returns true after handling a preview result by finishing this activity with the preview's
     * data passed to its caller; setResult(null) skips the original dispatch.
     */
    private boolean forwardPreviewResultIfNeeded(Activity activity, int firstValue, int secondValue,
                                                 int intentIdx, XC_MethodHook.MethodHookParam p) {
        int code;
        // When either integer is the preview request code, the other is taken as the result code. It
        // is forwarded only on RESULT_OK with data, and only when this activity was started for
        // result.
        if (firstValue == GalleryHandoff.PREVIEW_REQUEST) {
            code = secondValue;
        } else if (secondValue == GalleryHandoff.PREVIEW_REQUEST) {
            code = firstValue;
        } else {
            return false;
        }
        // For example, first=PREVIEW_REQUEST and second=-1 give code -1, which passes only if some
        // activity started this one for result.
        if (code != Activity.RESULT_OK || activity.getCallingActivity() == null) return false;

        Intent data = (intentIdx >= 0 && p.args[intentIdx] instanceof Intent)
                ? (Intent) p.args[intentIdx] : null;
        if (data == null) return false;

        p.setResult(null);
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
        Logx.i("forwarded preview result to " + activity.getCallingActivity().getClassName());
        return true;
    }

    /**
     * Runs on IO. It imports the selected media, builds WeChat's result Intent and posts delivery
     * to the UI thread. An import crash continues with an empty list instead of aborting, so
     * delivery still runs and the overlay is still hidden.
     */
    private void finishImport(Activity activity, Pending pend, Intent data, Object[] snapshot,
                              Member method, int resultIdx, int intentIdx) {
        long start = System.currentTimeMillis();
        List<MediaImporter.Imported> imported;
        try {
            imported = MediaImporter.importAll(activity, data);
        } catch (Throwable t) {
            Logx.i("import crashed: " + t);
            imported = new ArrayList<>();
        }

        // Enforce the limit passed to the picker; trim any extra items it returned.
        if (pend.launch.maxCount > 0 && imported.size() > pend.launch.maxCount) {
            Logx.i("trimming selection " + imported.size() + " to max " + pend.launch.maxCount);
            imported = new ArrayList<>(imported.subList(0, pend.launch.maxCount));
        }

        int videoCount = 0;
        int imageCount = 0;
        for (MediaImporter.Imported it : imported) {
            if (it.video) videoCount++;
            else imageCount++;
        }
        // A single video with no images is the only case where a missing md5 is computed from the
        // file.
        boolean singleVideo = videoCount == 1 && imageCount == 0;

        List<WeChatResultContract.Item> items = new ArrayList<>();
        for (MediaImporter.Imported it : imported) {
            String thumb = null;
            String md5 = it.md5;
            if (it.video) {
                VideoRegistry.VideoMeta meta = MediaImporter.extractVideoMeta(activity, it.path);
                // The thumbnail stays null when metadata cannot be read.
                if (meta != null) thumb = meta.thumbPath;
                if (singleVideo && md5 == null) md5 = MediaImporter.md5(it.path);
            }
            items.add(new WeChatResultContract.Item(it.video, it.path, thumb, md5));
        }
        Map<String, Object> res = WeChatResultContract.build(items, pend.launch.sendRaw, pend.launch.passthrough);
        Intent synth = res == null ? null : ResultIntents.toIntent(res);
        Logx.i("import done in " + (System.currentTimeMillis() - start) + "ms"
                + " images=" + imageCount + " videos=" + videoCount);
        // Delivery touches the activity and its views, so it must run on the UI thread.
        activity.runOnUiThread(() -> deliver(activity, pend, synth, snapshot, method, resultIdx, intentIdx));
    }

    /**
     * Runs on the UI thread and hides the overlay before deciding whether anything can be
     * delivered.
     */
    private void deliver(Activity activity, Pending pend, Intent synth, Object[] snapshot,
                         Member method, int resultIdx, int intentIdx) {
        try {
            ImportOverlay.hide(activity);
            if (activity.isDestroyed()) {
                // The activity went away during import; never touch it.
                Logx.i("activity destroyed before result delivery");
                return;
            }
            // Button launches have no WeChat dispatch to replay, so their result goes to
            // GalleryHandoff instead.
            if (pend.injected) {
                if (synth == null) {
                    toast(activity, "沒有匯入到可讀的照片或影片");
                    return;
                }
                // Hand the synthesized result to the gallery handoff.
                String path = GalleryHandoff.deliver(activity, pend.launch, synth);
                Logx.i("delivery=" + path);
            } else {
                // Replay the album's result through the original dispatchActivityResult.
                if (resultIdx < 0 || intentIdx < 0) {
                    Logx.i("cannot replay result, missing argument slots");
                    return;
                }
                // The snapshot is cloned again, so the stored arguments stay unchanged and only
                // the result-code and Intent slots are rewritten.
                Object[] replay = snapshot.clone();
                if (synth == null) {
                    // With no readable media, the replay reports a cancel to WeChat.
                    replay[resultIdx] = Activity.RESULT_CANCELED;
                    replay[intentIdx] = null;
                    toast(activity, "沒有匯入到可讀的照片或影片");
                } else {
                    replay[resultIdx] = Activity.RESULT_OK;
                    replay[intentIdx] = synth;
                }
                // BYPASS is cleared in finally, so later dispatches on this thread are intercepted
                // again even if the replay throws.
                BYPASS.set(Boolean.TRUE);
                try {
                    XposedBridge.invokeOriginalMethod(method, activity, replay);
                    Logx.i("delivery=activity-result replayed album result to "
                            + activity.getClass().getName());
                } catch (Throwable t) {
                    Logx.i("replay failed: " + t);
                } finally {
                    BYPASS.remove();
                }
            }
        } catch (Throwable t) {
            Logx.i("deliver failed: " + t);
        }
    }

    /**
     * Each activity resume checks whether the activity is a picker, then adds or removes the
     * button according to the current preference.
     */
    private void hookResume() {
        try {
            XposedBridge.hookAllMethods(Instrumentation.class, "callActivityOnResume", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam p) {
                    Activity a = null;
                    for (Object o : p.args) {
                        if (o instanceof Activity) { a = (Activity) o; break; }
                    }
                    if (a == null) return;
                    try {
                        maybeInject(a);
                    } catch (Throwable t) {
                        Logx.i("button inject error: " + t);
                    }
                }
            });
            Logx.i("hooked callActivityOnResume");
        } catch (Throwable t) {
            Logx.i("resume hook failed: " + t);
        }
    }

    private void maybeInject(Activity a) {
        String name = a.getClass().getName();
        if (!PickerClassMatcher.isPickerClass(name, DISCOVERED)) return;
        ModulePrefs prefs = ModulePrefs.load();
        // Without a window there is no decor view to attach the button to.
        if (a.getWindow() == null) return;
        if (!prefs.showButton) {
            AlbumButton.detach(a);
            return;
        }
        // Posted to the decor view, so attaching runs after the resume call has returned rather
        // than inside it.
        a.getWindow().getDecorView().post(() -> {
            try {
                AlbumButton.attach(a, v -> launchFromButton(a));
            } catch (Throwable t) {
                Logx.i("attach button failed: " + t);
            }
        });
    }

    /**
     * Reads the options from the picker activity's own launch Intent. The entry is stored under
     * INJECT_RC before starting and removed again if neither launch works.
     */
    private void launchFromButton(Activity activity) {
        ModulePrefs prefs = ModulePrefs.load();
        LaunchOptions launch = LaunchOptionsReader.fromIntent(activity.getIntent(), prefs.forceRaw);
        Intent photos = SystemPickerIntents.build(activity, launch);
        remember(activity, INJECT_RC, new Pending(launch, true));
        // A null Intent from build makes startForResult return false, which moves on to the
        // fallback.
        if (startForResult(activity, photos)) {
            Logx.i("button launched Google Photos external picker");
            return;
        }
        Intent fallback = SystemPickerIntents.buildHyperFallback(activity, launch);
        if (fallback != null && startForResult(activity, fallback)) {
            Logx.i("button fell back to Hyper ACTION_PICK_IMAGES");
            return;
        }
        take(activity, INJECT_RC);
        toast(activity, "無法開啟 Google 相簿");
    }

    private static boolean startForResult(Activity activity, Intent picker) {
        if (activity == null || picker == null) return false;
        try {
            activity.startActivityForResult(picker, INJECT_RC);
            return true;
        } catch (Throwable t) {
            Logx.i("picker launch failed: " + t);
            return false;
        }
    }

    /**
     * Ensures a scan is started at most once per process. It is reset when no Application exists
     * yet, so a later trigger can retry.
     */
    private static final AtomicBoolean SCANNED = new AtomicBoolean(false);

    private void scheduleDiscover(String proc) {
        if (!shouldScan(proc)) {
            Logx.i("dexkit skipped for " + proc);
            return;
        }
        Runnable job = () -> {
            if (!SCANNED.compareAndSet(false, true)) return;
            Application app = AndroidAppHelper.currentApplication();
            if (app == null) {
                SCANNED.set(false); // retry on next trigger
                return;
            }
            DexKitGalleryFinder.discover(app, DISCOVERED);
        };
        // Application already exists: scan now on the IO thread; otherwise wait for onCreate.
        if (AndroidAppHelper.currentApplication() != null) {
            IO.execute(job);
            return;
        }
        try {
            // The hook fires for every Application.onCreate; after a scan has started, SCANNED
            // makes later runs return at once.
            XposedHelpers.findAndHookMethod(Application.class, "onCreate", new XC_MethodHook() {
                @Override protected void afterHookedMethod(MethodHookParam param) {
                    IO.execute(job);
                }
            });
        } catch (Throwable t) {
            Logx.i("Application.onCreate hook failed: " + t);
        }
    }

    /**
     * Scans in the main process, in processes whose name contains ":tools" or ends with
     * ":support", and when the name is unknown.
     */
    private static boolean shouldScan(String proc) {
        return proc == null
                || TARGET.equals(proc)
                || proc.contains(":tools")
                || proc.endsWith(":support");
    }

    /**
     * Tries the platform call first, then the Xposed helper, and falls back to the package name,
     * so the result is never null or empty.
     */
    private static String processName() {
        try {
            String n = Application.getProcessName();
            if (n != null && !n.isEmpty()) return n;
        } catch (Throwable ignored) {
        }
        try {
            String n = AndroidAppHelper.currentProcessName();
            if (n != null && !n.isEmpty()) return n;
        } catch (Throwable ignored) {
        }
        return TARGET;
    }

    /**
     * Prefers the last Activity argument; otherwise it returns the first Context argument that
     * unwraps to an Activity.
     */
    private static Activity findActivity(Object[] args) {
        Activity found = null;
        for (Object a : args) if (a instanceof Activity) found = (Activity) a;
        if (found != null) return found;
        for (Object a : args) if (a instanceof Context) {
            Activity c = unwrap((Context) a);
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Follows getBaseContext until an Activity is found, stopping on a null or self-referencing
     * base.
     */
    private static Activity unwrap(Context c) {
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == null || base == c) break;
            c = base;
        }
        return c instanceof Activity ? (Activity) c : null;
    }

    /** Find the request code in the varargs AFTER the intent. */
    private static int requestCodeAfter(Object[] args, int intentIdx) {
        // For example, args (ctx, thread, token, target, intent, 7, options) with the Intent at
        // index 4 return 7. If the slot after the Intent is not an Integer, the first later
        // Integer is used, and none at all yields -1.
        if (intentIdx >= 0 && intentIdx + 1 < args.length && args[intentIdx + 1] instanceof Integer) {
            return (Integer) args[intentIdx + 1];
        }
        for (int i = Math.max(intentIdx + 1, 0); i < args.length; i++) {
            if (args[i] instanceof Integer) return (Integer) args[i];
        }
        return -1;
    }

    /**
     * A second launch with the same activity and code replaces the earlier entry.
     */
    private static void remember(Activity a, int rc, Pending launch) {
        synchronized (LOCK) {
            Map<Integer, Pending> map = PENDING.get(a);
            if (map == null) {
                map = new HashMap<>();
                PENDING.put(a, map);
            }
            map.put(rc, launch);
        }
    }

    /**
     * Removes the entry as it returns it, so each result is matched at most once, and drops the
     * activity's map when it becomes empty.
     */
    private static Pending take(Activity a, int rc) {
        synchronized (LOCK) {
            Map<Integer, Pending> map = PENDING.get(a);
            if (map == null) return null;
            Pending v = map.remove(rc);
            if (map.isEmpty()) PENDING.remove(a);
            return v;
        }
    }

    /**
     * A failed toast is only logged, so a UI error cannot break the delivery path that called it.
     */
    private static void toast(Context c, String msg) {
        try {
            Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable t) {
            Logx.i("toast failed: " + t);
        }
    }
}
