// Stand-in for the maker's utility library com.wt.weiutils, which no registry serves: only the members this app calls.
package com.wt.weiutils.utils;

import android.content.Context;
import android.widget.Toast;

/** A Toast showing the text at the given gravity: showToast short, showToast1 long. */
public class CustomToast {

    public static void showToast(Context context, int gravity, int yOffset, String text) {
        show(context, gravity, yOffset, text, Toast.LENGTH_SHORT);
    }

    public static void showToast1(Context context, int gravity, int yOffset, String text) {
        show(context, gravity, yOffset, text, Toast.LENGTH_LONG);
    }

    private static void show(Context context, int gravity, int yOffset, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        toast.setGravity(gravity, 0, yOffset);
        toast.show();
    }
}
