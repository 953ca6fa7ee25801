package com.valtavia.wxl.recovery.info;

import java.util.ArrayList;

/**
 * Delivery page data (Order/getDeliveryList): the stock waiting for delivery and the delivery
 * records.
 */
public class DeliveryInfo {

    private ArrayList<WaitPushListBean> wait_push_list;
    private ArrayList<ListBean> list;

    public ArrayList<WaitPushListBean> getWait_push_list() {
        return wait_push_list;
    }

    public void setWait_push_list(ArrayList<WaitPushListBean> wait_push_list) {
        this.wait_push_list = wait_push_list;
    }

    public ArrayList<ListBean> getList() {
        return list;
    }

    public void setList(ArrayList<ListBean> list) {
        this.list = list;
    }

    public static class WaitPushListBean {
        private String name;
        private String sum_weight;
        private String unit;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getSum_weight() {
            return sum_weight;
        }

        public void setSum_weight(String sum_weight) {
            this.sum_weight = sum_weight;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }
    }

    public static class ListBean {
        private int id;
        private String pushdate;
        private String status_text;
        /**
         * 2 means the record waits for the collector's confirmation, 3 that it is done.
         */
        private int manager_status;
        private ArrayList<DetailListBean> detail_list;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getPushdate() {
            return pushdate;
        }

        public void setPushdate(String pushdate) {
            this.pushdate = pushdate;
        }

        public String getStatus_text() {
            return status_text;
        }

        public void setStatus_text(String status_text) {
            this.status_text = status_text;
        }

        public int getManager_status() {
            return manager_status;
        }

        public void setManager_status(int manager_status) {
            this.manager_status = manager_status;
        }

        public ArrayList<DetailListBean> getDetail_list() {
            return detail_list;
        }

        public void setDetail_list(ArrayList<DetailListBean> detail_list) {
            this.detail_list = detail_list;
        }

        public static class DetailListBean {
            private String name;
            private String weight;
            private String push_weight;
            private String unit;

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

            public String getPush_weight() {
                return push_weight;
            }

            public void setPush_weight(String push_weight) {
                this.push_weight = push_weight;
            }

            public String getUnit() {
                return unit;
            }

            public void setUnit(String unit) {
                this.unit = unit;
            }
        }
    }
}
