package com.valtavia.wxl.recovery.info;

import java.util.ArrayList;

/**
 * A row of the recycled orders list (Order/getRecycleList with type 2).
 */
public class SuccessInfo {

    public int id;
    public String name;
    public String mobile;
    public String address;
    public String recycledate;
    public String order_number;
    /**
     * 2 marks an order the collector recorded himself (shown with the 代 mark).
     */
    public int order_type;
    public ArrayList<RecycleItemListBean> recycle_item_list;

    public static class RecycleItemListBean {
        public String name;
        public String weight;
        public String unit;
        public String sum_price;
    }
}
