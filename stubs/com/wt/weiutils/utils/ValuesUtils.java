// Stand-in for the maker's utility library com.wt.weiutils, which no registry serves: only the members this app calls.
package com.wt.weiutils.utils;

import android.content.Context;

/** Reads a string resource. */
public class ValuesUtils {

    public static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }
}
