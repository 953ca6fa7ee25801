package com.valtavia.wxl.recovery.info;

import java.util.ArrayList;

/**
 * Home page data (Home/getRecycleHomeData). ListBean is also a row of the pending orders list.
 */
public class MainInfo {

    public String lave_money;
    public String wait_recycle_order;
    public String wait_push_order;
    public String no_read_count;
    public ArrayList<ListBean> list;

    public static class ListBean {
        public int id;
        public String name;
        public String mobile;
        public String address;
        public String order_number;
        public String createdate;
        public String status_text;
        public boolean is_read;
    }
}
