/*
 * Stand-in for the Xposed framework's API (no registry serves it): a module's entry point when
 * the framework starts, told where the module's APK lies.
 */
package de.robv.android.xposed;

public interface IXposedHookZygoteInit {
    void initZygote(StartupParam startupParam) throws Throwable;

    final class StartupParam {
        public String modulePath;
    }
}
