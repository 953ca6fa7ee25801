package com.valtavia.wxl.recovery.base;

import android.content.Context;

import java.util.ArrayList;

/**
 * A BaseAdapter for lists whose rows need no click listener of their own. The rows can be read
 * as the field list or through getList().
 */
public abstract class ProBaseAdapter<T> extends BaseAdapter<T> {

    public ProBaseAdapter(Context context, ArrayList<T> list) {
        super(context, list, null);
    }

    public ArrayList<T> getList() {
        return list;
    }
}
