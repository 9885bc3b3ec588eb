/*
 * Adds one scrim view, tagged with ID, to the activity's decor view (or to its content view when
 * the decor is not a FrameLayout), and later removes it by looking up the same ID.
 */
package io.github.Fentatia.wechat.picker;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Full-screen, click-blocking "importing…" scrim shown on top of an activity.
 * Presentation only — callers own the show/hide timing.
 */
public final class ImportOverlay {
    public static final int ID = 0x57435043;

    private ImportOverlay() {}

    public static void show(Activity activity) {
        ViewGroup parent = parent(activity);
        // The lookup by ID means a second show while the scrim is up adds nothing.
        if (parent == null || parent.findViewById(ID) != null) return;

        FrameLayout scrim = new FrameLayout(activity);
        scrim.setId(ID);
        scrim.setClickable(true);
        scrim.setBackgroundColor(0xB31C1915);

        TextView label = new TextView(activity);
        label.setText("正在匯入 Google 相簿的檔案…");
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(16f);
        label.setGravity(Gravity.CENTER);
        // Converts 24dp to pixels; for example, density 2.0 gives 48 px of padding on each side.
        int pad = Math.round(24f * activity.getResources().getDisplayMetrics().density);
        label.setPadding(pad, pad, pad, pad);
        scrim.addView(label, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        parent.addView(scrim, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Does nothing when the activity or window is gone or when no view with ID is found.
     */
    public static void hide(Activity activity) {
        ViewGroup parent = parent(activity);
        if (parent == null) return;
        View found = parent.findViewById(ID);
        if (found != null) parent.removeView(found);
    }

    private static ViewGroup parent(Activity activity) {
        if (activity == null || activity.getWindow() == null) return null;
        View decor = activity.getWindow().getDecorView();
        // The decor view is tried first and the content view second; null is returned when neither
        // is a ViewGroup.
        if (decor instanceof FrameLayout) return (FrameLayout) decor;
        View content = activity.findViewById(android.R.id.content);
        return content instanceof ViewGroup ? (ViewGroup) content : null;
    }
}
