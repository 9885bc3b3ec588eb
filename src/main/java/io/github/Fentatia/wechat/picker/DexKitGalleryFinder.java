/*
 * Scans the host app's APK with DexKit to find gallery classes and the GalleryCore class. discover
 * first loads the native dexkit library, by name if possible and otherwise by extracting it from
 * the module APK into the code cache. It then runs two class queries whose names collect adds to
 * the caller's set, and finally passes the first class matching the core strings to
 * GalleryCoreBridge.setClassName. Failures are logged and swallowed, so callers see only a set
 * that may be unchanged. Because nativeLoaded is volatile and loadNative is synchronized,
 * concurrent callers load the library once.
 */
package io.github.Fentatia.wechat.picker;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.luckypray.dexkit.DexKitBridge;
import org.luckypray.dexkit.query.FindClass;
import org.luckypray.dexkit.query.enums.StringMatchType;
import org.luckypray.dexkit.query.matchers.ClassMatcher;
import org.luckypray.dexkit.result.ClassData;

public final class DexKitGalleryFinder {
    private DexKitGalleryFinder() {}

    private static volatile boolean nativeLoaded;

    public static void discover(Context context, Set<String> into) {
        if (context == null) return;
        // This is the host's own APK path, which the bridge indexes, as opposed to the module APK
        // used for extraction.
        String apk = context.getApplicationInfo().sourceDir;
        try {
            loadNative(context);
        } catch (Throwable t) {
            Logx.i("libdexkit load failed: " + t);
            return;
        }
        // try-with-resources closes the bridge after both queries and the core scan have run.
        try (DexKitBridge bridge = DexKitBridge.create(apk)) {
            int added = 0;
            added += collect(into, bridge.findClass(FindClass.create()
                    .matcher(ClassMatcher.create().className("AlbumPreviewUI", StringMatchType.EndsWith, false))));
            // The second query is limited to the gallery package and requires a class to use both
            // the crop output-list string and the max-select-count string.
            added += collect(into, bridge.findClass(FindClass.create()
                    .searchPackages("com.tencent.mm.plugin.gallery")
                    .matcher(ClassMatcher.create().usingEqStrings(Arrays.asList(
                            "CropImage_OutputPath_List",
                            "max_select_count")))));
            Logx.i("dexkit gallery classes added " + added + ", set size " + into.size());
            // The core scan runs after the set is filled and catches its own errors, so a failure
            // there does not reach the outer catch.
            discoverGalleryCore(bridge);
        } catch (Throwable t) {
            Logx.i("dexkit discover failed: " + t);
        }
    }

    private static void discoverGalleryCore(DexKitBridge bridge) {
        try {
            Iterable<ClassData> classes = bridge.findClass(FindClass.create()
                    .matcher(ClassMatcher.create().usingEqStrings(Arrays.asList(
                            "MicroMsg.GalleryCore",
                            "stopServices: finish."))));
            if (classes != null) {
                for (ClassData data : classes) {
                    String name = data.getName();
                    if (name == null || name.isEmpty()) continue;
                    GalleryCoreBridge.setClassName(name);
                    // Only the first match with a usable name is taken; later matches are ignored.
                    return;
                }
            }
            Logx.i("dexkit gallery core not found");
        } catch (Throwable t) {
            Logx.i("dexkit gallery core scan failed: " + t);
        }
    }

    private static int collect(Set<String> into, Iterable<ClassData> classes) {
        if (classes == null) return 0;
        int added = 0;
        for (ClassData data : classes) {
            String name = data.getName();
            if (name == null || name.isEmpty()) continue;
            boolean isAlbum = name.endsWith("AlbumPreviewUI");
            // Names that do not end with AlbumPreviewUI must pass
            // PickerClassMatcher.isSafeDiscovered; the rest are logged and dropped.
            if (!isAlbum && !PickerClassMatcher.isSafeDiscovered(name)) {
                Logx.i("dexkit ignored " + name);
                continue;
            }
            // Set.add returns false for names already present, so duplicates do not raise the
            // returned count.
            if (into.add(name)) {
                added++;
                Logx.i("dexkit gallery class " + name);
            }
        }
        return added;
    }

    private static synchronized void loadNative(Context context) throws Exception {
        // Fast path for later calls once either loading route has succeeded.
        if (nativeLoaded) return;
        try {
            System.loadLibrary("dexkit");
            nativeLoaded = true;
            Logx.i("loaded libdexkit with loadLibrary");
            return;
        } catch (Throwable t) {
            Logx.i("loadLibrary dexkit failed, extracting: " + t);
        }
        String moduleApk = moduleApkPath();
        if (moduleApk == null) {
            throw new IllegalStateException("module apk path unknown");
        }
        String abi = abiFolder();
        // The library is extracted into the code cache directory, and each extraction overwrites
        // the previous file.
        File out = new File(context.getCodeCacheDir(), "libdexkit.so");
        try (ZipFile zip = new ZipFile(moduleApk)) {
            // The entry path follows the APK native-library layout lib/<abi>/libdexkit.so.
            ZipEntry entry = zip.getEntry("lib/" + abi + "/libdexkit.so");
            if (entry == null) {
                throw new IllegalStateException("libdexkit.so missing for " + abi);
            }
            try (InputStream in = zip.getInputStream(entry);
                 FileOutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[65536];
                int n;
                // read returns -1 only at end of stream, so a zero-length read simply loops again.
                while ((n = in.read(buf)) >= 0) {
                    os.write(buf, 0, n);
                }
            }
        }
        System.load(out.getAbsolutePath());
        nativeLoaded = true;
        Logx.i("loaded libdexkit from " + out.getAbsolutePath());
    }

    private static String moduleApkPath() {
        // The path recorded in MainHook is preferred; the fallback is this class's code source
        // location, accepted only when it ends in .apk.
        if (MainHook.modulePath != null) return MainHook.modulePath;
        try {
            String path = DexKitGalleryFinder.class.getProtectionDomain().getCodeSource()
                    .getLocation().getPath();
            if (path != null && path.endsWith(".apk")) return path;
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String abiFolder() {
        // Takes the first ABI, in the device's preference order, that is one of these four, and
        // defaults to arm64-v8a when none matches.
        for (String abi : Build.SUPPORTED_ABIS) {
            if ("arm64-v8a".equals(abi) || "armeabi-v7a".equals(abi)
                    || "x86_64".equals(abi) || "x86".equals(abi)) {
                return abi;
            }
        }
        return "arm64-v8a";
    }
}
