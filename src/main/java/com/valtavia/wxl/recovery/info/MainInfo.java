package com.valtavia.wxl.recovery.info;

import java.util.ArrayList;

/**
 * Home page data (Home/getRecycleHomeData). ListBean is also a row of the pending orders list.
 */
public class MainInfo {

    private String lave_money;
    private String wait_recycle_order;
    private String wait_push_order;
    private String no_read_count;
    private ArrayList<ListBean> list;

    public String getLave_money() {
        return lave_money;
    }

    public void setLave_money(String lave_money) {
        this.lave_money = lave_money;
    }

    public String getWait_recycle_order() {
        return wait_recycle_order;
    }

    public void setWait_recycle_order(String wait_recycle_order) {
        this.wait_recycle_order = wait_recycle_order;
    }

    public String getWait_push_order() {
        return wait_push_order;
    }

    public void setWait_push_order(String wait_push_order) {
        this.wait_push_order = wait_push_order;
    }

    public String getNo_read_count() {
        return no_read_count;
    }

    public void setNo_read_count(String no_read_count) {
        this.no_read_count = no_read_count;
    }

    public ArrayList<ListBean> getList() {
        return list;
    }

    public void setList(ArrayList<ListBean> list) {
        this.list = list;
    }

    public static class ListBean {
        private int id;
        private String name;
        private String mobile;
        private String address;
        private String order_number;
        private String createdate;
        private String status_text;
        private boolean is_read;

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

        public String getStatus_text() {
            return status_text;
        }

        public void setStatus_text(String status_text) {
            this.status_text = status_text;
        }

        public boolean isIs_read() {
            return is_read;
        }

        public void setIs_read(boolean is_read) {
            this.is_read = is_read;
        }
    }
}
