package com.valtavia.wxl.recovery.info;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One order's detail (Order/getRecycleDetail), shown by ArrivedActivity and NotArrivedActivity.
 */
public class ArrivedInfo {

    private String name;
    private String mobile;
    private String address;
    private String order_number;
    private String createdate;
    private String reachtime;
    private String recycledate;
    private String status_text;
    private String notes;
    /**
     * Whether the collector carries the goods away for a fee (refuse_price).
     */
    private boolean is_refuse;
    private String refuse_price;
    private String price;
    private String recycle_item_text;
    private ArrayList<RecycleItemListBean> recycle_item_list;
    private ArrayList<String> recycle_images;
    private ArrayList<String> user_images;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getOrder_number() {
        return order_number;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }

    public String getCreatedate() {
        return createdate;
    }

    public void setCreatedate(String createdate) {
        this.createdate = createdate;
    }

    public String getReachtime() {
        return reachtime;
    }

    public void setReachtime(String reachtime) {
        this.reachtime = reachtime;
    }

    public String getRecycledate() {
        return recycledate;
    }

    public void setRecycledate(String recycledate) {
        this.recycledate = recycledate;
    }

    public String getStatus_text() {
        return status_text;
    }

    public void setStatus_text(String status_text) {
        this.status_text = status_text;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public boolean isIs_refuse() {
        return is_refuse;
    }

    public void setIs_refuse(boolean is_refuse) {
        this.is_refuse = is_refuse;
    }

    public String getRefuse_price() {
        return refuse_price;
    }

    public void setRefuse_price(String refuse_price) {
        this.refuse_price = refuse_price;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getRecycle_item_text() {
        return recycle_item_text;
    }

    public void setRecycle_item_text(String recycle_item_text) {
        this.recycle_item_text = recycle_item_text;
    }

    public ArrayList<RecycleItemListBean> getRecycle_item_list() {
        return recycle_item_list;
    }

    public void setRecycle_item_list(ArrayList<RecycleItemListBean> recycle_item_list) {
        this.recycle_item_list = recycle_item_list;
    }

    public ArrayList<String> getRecycle_images() {
        return recycle_images;
    }

    public void setRecycle_images(ArrayList<String> recycle_images) {
        this.recycle_images = recycle_images;
    }

    public ArrayList<String> getUser_images() {
        return user_images;
    }

    public void setUser_images(ArrayList<String> user_images) {
        this.user_images = user_images;
    }

    public static class RecycleItemListBean {
        @SerializedName("name")
        private String nameX;
        private String weight;
        private String unit;
        private String sum_price;

        public String getNameX() {
            return nameX;
        }

        public void setNameX(String nameX) {
            this.nameX = nameX;
        }

        public String getWeight() {
            return weight;
        }

        public void setWeight(String weight) {
            this.weight = weight;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getSum_price() {
            return sum_price;
        }

        public void setSum_price(String sum_price) {
            this.sum_price = sum_price;
        }
    }
}
