package com.valtavia.wxl.recovery.info;

import java.util.ArrayList;

/**
 * A category with its items (Recycle/getCategoryAndItem). status 1 marks the selected row in the
 * picker dialog.
 */
public class TypeInfo {

    private int id;
    private String title;
    private int status;
    private ArrayList<RecycleitemBean> recycleitem;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ArrayList<RecycleitemBean> getRecycleitem() {
        return recycleitem;
    }

    public void setRecycleitem(ArrayList<RecycleitemBean> recycleitem) {
        this.recycleitem = recycleitem;
    }

    public static class RecycleitemBean {
        private int id;
        private String title;
        private String unit;
        private double price;
        private int status;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }
    }
}
