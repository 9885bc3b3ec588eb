/*
 * Stand-in for the Xposed framework's API (no registry serves it): a module's entry point for
 * each app package the framework loads it into.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
