package com.valtavia.wxl.recovery.info;

import java.util.ArrayList;

/**
 * Delivery page data (Order/getDeliveryList): the stock waiting for delivery and the delivery
 * records.
 */
public class DeliveryInfo {

    public ArrayList<WaitPushListBean> wait_push_list;
    public ArrayList<ListBean> list;

    public static class WaitPushListBean {
        public String name;
        public String sum_weight;
        public String unit;
    }

    public static class ListBean {
        public int id;
        public String pushdate;
        public String status_text;
        /**
         * 2 means the record waits for the collector's confirmation, 3 that it is done.
         */
        public int manager_status;
        public ArrayList<DetailListBean> detail_list;

        public static class DetailListBean {
            public String name;
            public String weight;
            public String push_weight;
            public String unit;
        }
    }
}
