// Stand-in for the com.jaeger StatusBarUtil library, which no registry serves: only the members this app calls.
package com.jaeger.library;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Colours the status bar of an activity's window. */
public class StatusBarUtil {

    /** Views already padded down by {@link #setTranslucentForImageView}. */
    private static final Set<View> padded = Collections.newSetFromMap(new WeakHashMap<>());

    /** Sets the status bar to {@code color} darkened by {@code alpha}/255 of black. */
    public static void setColor(Activity activity, int color, int alpha) {
        float keep = 1 - alpha / 255f;
        int darkened = Color.rgb(
                (int) (Color.red(color) * keep + 0.5f),
                (int) (Color.green(color) * keep + 0.5f),
                (int) (Color.blue(color) * keep + 0.5f));
        Window window = prepare(activity);
        window.setStatusBarColor(darkened);
    }

    /**
     * Lets the window draw under a status bar that is black at {@code alpha}/255 (0: fully
     * transparent), and moves {@code view} down by the status bar height, once.
     */
    public static void setTranslucentForImageView(Activity activity, int alpha, View view) {
        Window window = prepare(activity);
        window.setStatusBarColor(Color.argb(alpha, 0, 0, 0));
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (view == null || !padded.add(view)) return;
        int height = statusBarHeight(activity);
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height,
                view.getPaddingRight(), view.getPaddingBottom());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null && params.height > 0) {
            params.height += height;
            view.setLayoutParams(params);
        }
    }

    private static Window prepare(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        return window;
    }

    private static int statusBarHeight(Activity activity) {
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
