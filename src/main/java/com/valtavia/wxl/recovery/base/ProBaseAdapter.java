package com.valtavia.wxl.recovery.base;

import android.content.Context;

import java.util.ArrayList;

/**
 * A BaseAdapter for lists whose rows need no click listener of their own.
 */
public abstract class ProBaseAdapter<T> extends BaseAdapter<T> {

    public ProBaseAdapter(Context context, ArrayList<T> list) {
        super(context, list, null);
    }
}
