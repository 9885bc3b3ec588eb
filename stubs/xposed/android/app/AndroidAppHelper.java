/*
 * Stand-in for the Xposed framework's AndroidAppHelper (no registry serves it): the current
 * process's application and name, as android.app.ActivityThread knows them.
 */
package android.app;

public final class AndroidAppHelper {
    private AndroidAppHelper() {
    }

    public static Application currentApplication() {
        return ActivityThread.currentApplication();
    }

    public static String currentProcessName() {
        return ActivityThread.currentProcessName();
    }
}
