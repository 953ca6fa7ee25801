package com.valtavia.wxl.recovery.info;

import java.util.ArrayList;

/**
 * A category with its items (Recycle/getCategoryAndItem). status 1 marks the selected row in the
 * picker dialog.
 */
public class TypeInfo {

    public int id;
    public String title;
    public int status;
    public ArrayList<RecycleitemBean> recycleitem;

    public static class RecycleitemBean {
        public int id;
        public String title;
        public String unit;
        public double price;
        public int status;
    }
}
