package com.valtavia.wxl.recovery.info;

import java.util.ArrayList;

/**
 * A row of the recycled orders list (Order/getRecycleList with type 2).
 */
public class SuccessInfo {

    private int id;
    private String name;
    private String mobile;
    private String address;
    private String recycledate;
    private String order_number;
    /**
     * 2 marks an order the collector recorded himself (shown with the 代 mark).
     */
    private int order_type;
    private ArrayList<RecycleItemListBean> recycle_item_list;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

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

    public String getRecycledate() {
        return recycledate;
    }

    public void setRecycledate(String recycledate) {
        this.recycledate = recycledate;
    }

    public String getOrder_number() {
        return order_number;
    }

    public void setOrder_number(String order_number) {
        this.order_number = order_number;
    }

    public int getOrder_type() {
        return order_type;
    }

    public void setOrder_type(int order_type) {
        this.order_type = order_type;
    }

    public ArrayList<RecycleItemListBean> getRecycle_item_list() {
        return recycle_item_list;
    }

    public void setRecycle_item_list(ArrayList<RecycleItemListBean> recycle_item_list) {
        this.recycle_item_list = recycle_item_list;
    }

    public static class RecycleItemListBean {
        private String name;
        private String weight;
        private String unit;
        private String sum_price;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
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
