/*
 * Stand-in for the Xposed framework's API (no registry serves it): what the framework tells a
 * module about the app package being loaded.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {
    }

    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
