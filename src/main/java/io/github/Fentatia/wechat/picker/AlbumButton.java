/*
 * Adds a floating rounded button with one fixed view id to an activity's content frame, and
 * removes it again. attach reuses any view already carrying that id and only swaps its click
 * listener, so repeated calls never stack duplicates; detach looks up the same id. Both find the
 * parent through contentParent, which prefers the content frame, falls back to the window's decor
 * view, and yields nothing when neither is a FrameLayout. Sizes go through dp so the button scales
 * with screen density.
 */
package io.github.Fentatia.wechat.picker;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class AlbumButton {
    public static final int ID = 1464029250;

    private AlbumButton() {}

    public static void attach(Activity activity, View.OnClickListener listener) {
        ViewGroup parent = contentParent(activity);
        if (parent == null) return;
        // Looking up the id makes attach idempotent: a second call rebinds the listener instead of
        // adding another button.
        View existing = parent.findViewById(ID);
        if (existing != null) {
            existing.setOnClickListener(listener);
            return;
        }
        TextView button = new TextView(activity);
        button.setId(ID);
        button.setText("Google 相簿");
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(15);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setGravity(Gravity.CENTER);
        int horizontalPadding = dp(activity, 18);
        int verticalPadding = dp(activity, 10);
        button.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFF1A73E8);
        background.setCornerRadius(dp(activity, 22));
        button.setBackground(background);
        button.setElevation(dp(activity, 6));
        button.setOnClickListener(listener);
        button.setContentDescription("Google 相簿");

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // With bottom and centre-horizontal gravity, this margin holds the button 96 dp above the
        // frame's bottom edge.
        params.bottomMargin = dp(activity, 96);
        parent.addView(button, params);
    }

    public static void detach(Activity activity) {
        ViewGroup parent = contentParent(activity);
        if (parent == null) return;
        View existing = parent.findViewById(ID);
        if (existing != null) parent.removeView(existing);
    }

    private static ViewGroup contentParent(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        // A FrameLayout is required because the LayoutParams built in attach carry gravity, which
        // only a FrameLayout parent honours.
        if (content instanceof FrameLayout) return (FrameLayout) content;
        View root = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        if (root instanceof FrameLayout) return (FrameLayout) root;
        return null;
    }

    private static int dp(Activity activity, int value) {
        // Rounds to the nearest pixel; for example, 18 dp at density 2.75 is 49.5, which rounds to
        // 50 px.
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
