/*
 * Builds Intents for a system media picker from LaunchOptions; null options means both media types
 * and up to 9 items. build targets a fixed photos activity with GET_CONTENT and never checks that
 * it resolves. buildHyperFallback tries the PICK_IMAGES photo picker pinned to a package, then a
 * generic GET_CONTENT request, and returns null when nothing resolves. Both share mediaType,
 * applyMime and the rule that a limit above one allows multiple selection.
 */
package io.github.Fentatia.wechat.picker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.MediaStore;

public final class SystemPickerIntents {
    static final String PHOTOS_PACKAGE = "com.google.android.apps.photos";
    static final String PHOTOS_ACTIVITY =
            "com.google.android.apps.photos.picker.external.ExternalPickerActivity";
    static final String HYPER_ACTION = "android.provider.action.PICK_IMAGES";
    static final String PRIMARY_ACTION = "android.intent.action.GET_CONTENT";

    static final String HYPER_PICKER_PACKAGE = "com.android.photopicker";

    private static final String EXTRA_PICK_IMAGES_MAX = "android.provider.extra.PICK_IMAGES_MAX";
    private static final String EXTRA_PICK_IMAGES_IN_ORDER = "android.provider.extra.PICK_IMAGES_IN_ORDER";

    private static final String[] FALLBACK_PICKER_PACKAGES = {
            "com.google.android.providers.media.module",
            "com.android.providers.media.module",
    };

    private SystemPickerIntents() {
    }

    public static Intent build(Context context, LaunchOptions options) {
        Intent intent = new Intent(PRIMARY_ACTION);
        intent.setComponent(new ComponentName(PHOTOS_PACKAGE, PHOTOS_ACTIVITY));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (allowMultiple(options)) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        applyMime(intent, mediaType(options));
        return intent;
    }

    public static Intent buildHyperFallback(Context context, LaunchOptions options) {
        // A null options gives a limit of 9, the same default as allowMultiple.
        int maxCount = options == null ? 9 : options.maxCount;
        int mediaType = mediaType(options);

        Intent picker = new Intent(HYPER_ACTION);
        applyMime(picker, mediaType);
        // The photo picker rejects a wildcard type; left untyped, it offers photos and videos.
        if (extraMimeTypes(mediaType) != null) picker.setType(null);
        // Only multi-select gets the limit extras; with maxCount 1 or less the picker is left in
        // its default single-item mode.
        if (maxCount > 1) {
            int limit = maxCount;
            // On API 33+ the request is capped at the platform limit; for example, maxCount 9 with
            // a limit of 100 stays 9. If reading the limit throws, 100 is used as the cap instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    int systemLimit = MediaStore.getPickImagesMaxLimit();
                    if (systemLimit > 1) {
                        limit = Math.min(limit, systemLimit);
                    }
                } catch (Throwable t) {
                    limit = Math.min(limit, 100);
                }
            }
            if (limit > 1) {
                picker.putExtra(EXTRA_PICK_IMAGES_MAX, limit);
                picker.putExtra(EXTRA_PICK_IMAGES_IN_ORDER, true);
            }
        }
        // Pinning happens before the resolve check, so canResolve tests the pinned package.
        preferCloudCapablePackage(context, picker);
        if (canResolve(context, picker)) return picker;

        // On API 33+ the photo picker action is launched even when it does not resolve.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Logx.i("ACTION_PICK_IMAGES did not resolve; launching it anyway");
            return picker;
        }

        // Below API 33, a generic request with no component lets any matching app answer. It uses
        // the same MIME rules and multi-select rule as the picker.
        Intent documents = new Intent(PRIMARY_ACTION);
        documents.addCategory(Intent.CATEGORY_OPENABLE);
        if (maxCount > 1) {
            documents.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        applyMime(documents, mediaType);
        if (canResolve(context, documents)) {
            Logx.i("photo picker missing, falling back to generic ACTION_GET_CONTENT");
            return documents;
        }

        Logx.i("no system picker available");
        return null;
    }

    // Media types: 1 = photos, 2 = videos, anything else = both.
    static int mediaType(LaunchOptions options) {
        // Values other than IMAGE and VIDEO are treated as both media types by mimeType and
        // extraMimeTypes.
        return options == null ? LaunchOptions.BOTH : options.mediaType;
    }

    static boolean allowMultiple(LaunchOptions options) {
        int maxCount = options == null ? 9 : options.maxCount;
        return maxCount > 1;
    }

    static String mimeType(int mediaType) {
        if (mediaType == LaunchOptions.VIDEO) return "video/*";
        if (mediaType == LaunchOptions.IMAGE) return "image/*";
        return "*/*";
    }

    static String[] extraMimeTypes(int mediaType) {
        if (mediaType == LaunchOptions.IMAGE || mediaType == LaunchOptions.VIDEO) {
            return null;
        }
        return new String[]{"image/*", "video/*"};
    }

    private static void applyMime(Intent intent, int mediaType) {
        intent.setType(mimeType(mediaType));
        String[] extraMime = extraMimeTypes(mediaType);
        if (extraMime != null) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, extraMime);
        }
    }

    /**
     * Only the exact package in HYPER_PICKER_PACKAGE is kept as resolved. Any other default
     * resolution is replaced by the first fallback package that resolves.
     */
    static boolean keepResolvedPackage(String packageName) {
        return HYPER_PICKER_PACKAGE.equals(packageName);
    }

    /**
     * Resolves the intent once with MATCH_DEFAULT_ONLY. A failed or missing resolution still moves
     * on to the fallback probes, and if none of them resolves, the intent is left without a
     * package.
     */
    private static void preferCloudCapablePackage(Context context, Intent intent) {
        if (context == null) return;
        PackageManager pm = context.getPackageManager();
        ResolveInfo resolved = null;
        try {
            resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Throwable t) {
            Logx.i("resolveActivity failed: " + t);
        }
        if (resolved != null && resolved.activityInfo != null) {
            String pkg = resolved.activityInfo.packageName;
            String cls = resolved.activityInfo.name;
            Logx.i("photo picker resolves to " + pkg + "/" + cls);
            if (keepResolvedPackage(pkg)) {
                intent.setPackage(pkg);
                Logx.i("keeping HyperOS photo picker " + pkg);
                return;
            }
        }

        for (String pkg : FALLBACK_PICKER_PACKAGES) {
            // Probing a copy keeps the real intent from being pinned to a package that can't
            // handle it.
            Intent probe = new Intent(intent);
            probe.setPackage(pkg);
            if (canResolve(pm, probe)) {
                intent.setPackage(pkg);
                Logx.i("pinned photo picker to " + pkg);
                return;
            }
        }
    }

    /**
     * A null context or intent counts as unresolvable, which in buildHyperFallback leads to the
     * API-level branch.
     */
    private static boolean canResolve(Context context, Intent intent) {
        if (context == null || intent == null) return false;
        return canResolve(context.getPackageManager(), intent);
    }

    private static boolean canResolve(PackageManager pm, Intent intent) {
        try {
            // Any exception during resolution is logged and treated as not resolvable.
            return intent.resolveActivity(pm) != null;
        } catch (Throwable t) {
            Logx.i("resolveActivity failed: " + t);
            return false;
        }
    }
}
