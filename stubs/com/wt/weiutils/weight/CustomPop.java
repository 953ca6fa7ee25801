// Stand-in for the maker's utility library com.wt.weiutils, which no registry serves: only the members this app calls.
package com.wt.weiutils.weight;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * A popup at the bottom of the activity's window with the buttons "拍照", "相册" and "取消", which
 * call the listener's onCamera, onPhoto and onClose. The buttons do not close the popup; the
 * listener calls dismiss() itself (it keeps the popup open while it asks for a permission). The
 * callers dim their window before show() but restore it only in onClose, so any dismissal puts the
 * window alpha back to 1.
 */
public class CustomPop {

    /** Request codes the callers use for the camera and the photo-library permission requests. */
    public static final int CAMERA_PERMISSION_CODE = 101;
    public static final int PHOTO_PERMISSION_CODE = 102;

    public interface OnCheckListener {
        void onCamera();

        void onPhoto();

        void onClose();
    }

    private final Activity activity;
    private PopupWindow popup;

    public CustomPop(Activity activity) {
        this.activity = activity;
    }

    public void show(final OnCheckListener listener) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.addView(button("拍照", v -> listener.onCamera()));
        layout.addView(button("相册", v -> listener.onPhoto()));
        layout.addView(button("取消", v -> listener.onClose()));

        popup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(() -> {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.alpha = 1f;
            activity.getWindow().setAttributes(params);
        });
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    private TextView button(String label, View.OnClickListener click) {
        int padding = Math.round(14 * activity.getResources().getDisplayMetrics().density);
        TextView text = new TextView(activity);
        text.setText(label);
        text.setTextSize(16);
        text.setTextColor(Color.BLACK);
        text.setGravity(Gravity.CENTER);
        text.setPadding(padding, padding, padding, padding);
        text.setOnClickListener(click);
        return text;
    }
}
