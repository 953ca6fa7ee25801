package com.valtavia.wxl.recovery.info;

import java.util.ArrayList;

/**
 * One order's detail (Order/getRecycleDetail), shown by ArrivedActivity and NotArrivedActivity.
 */
public class ArrivedInfo {

    public String name;
    public String mobile;
    public String address;
    public String order_number;
    public String createdate;
    public String reachtime;
    public String recycledate;
    public String status_text;
    public String notes;
    /**
     * Whether the collector carries the goods away for a fee (refuse_price).
     */
    public boolean is_refuse;
    public String refuse_price;
    public String price;
    public String recycle_item_text;
    public ArrayList<RecycleItemListBean> recycle_item_list;
    public ArrayList<String> recycle_images;
    public ArrayList<String> user_images;

    public static class RecycleItemListBean {
        public String name;
        public String weight;
        public String unit;
        public String sum_price;
    }
}
