/*
 * Collects the server endpoints as constants. One base address, read from the system property
 * recovery.ip with a fixed fallback, prefixes every URL, and most URLs are paired with an integer
 * code. All values live in the companion object, so callers read them without creating an
 * instance.
 */
package com.valtavia.wxl.recovery.base

class Config {

    companion object {

        private var  isDebug : Boolean = true

        /**
         * The property is read once, when the companion object is first initialised, so setting
         * recovery.ip later leaves IP and every URL below unchanged; it must be set before any
         * Config member is touched.
         */
        val IP = System.getProperty("recovery.ip", "https://api.example")
        /**
         * Image addresses share the API base, so they follow recovery.ip too.
         */
        val IP_IMG = IP
        val UPLOAD_IMAGE_URL = "$IP/api/Common/upload"
        val SET_AVATAR_URL = "$IP/api/User/setAvatar"
        //登录
        val LOGIN_URL = "$IP/api/User/login"
        /**
         * The codes run from 1 to 19 without gaps: hex 0X1 through 0X9 equal 1 to 9, and decimal
         * 10 at RECOVERY_SURE_CODE continues the sequence.
         */
        val LOGIN_CODE = 0X1
        //获取验证码
        val GET_CODE_URL = "$IP/api/Sms/send"
        val GET_CODE_CODE = 0X2
        //手机验证码登录
        val CODE_LOGIN_URL = "$IP/api/User/mobilelogin"
        val CODE_LOGIN_CODE = 0X3
        //验证码找回密码
        val FIND_PWD_URL = "$IP/api/User/mobileresetpwd"
        val FIND_PWD_CODE = 0X4
        //首页统计数据
        val MAIN_INDEX_URL = "$IP/api/Home/getRecycleHomeData"
        val MAIN_INDEX_CODE = 0X5
        //回收记录
        val RECOVERY_LIST_URL = "$IP/api/Order/getRecycleList"
        val RECOVERY_LIST_CODE = 0X6
        //回收详情
        val RECOVERY_DETAIL_URL = "$IP/api/Order/getRecycleDetail"
        val RECOVERY_DETAIL_CODE = 0X7
        //回收到达
        val RECOVERY_ARRIVED_URL = "$IP/api/Order/postWeighing"
        val RECOVERY_ARRIVED_CODE = 0X8
        //回收类型
        val RECOVERY_TYPE_URL = "$IP/api/Recycle/getCategoryAndItem"
        val RECOVERY_TYPE_CODE = 0X9
        //回收确认
        val RECOVERY_SURE_URL = "$IP/api/Order/postRecycleConfirm"
        val RECOVERY_SURE_CODE = 10
        //认证额度
        val RECOVERY_RANK_URL = "$IP/api/Recycle/getRankWeight"
        val RECOVERY_RANK_CODE = 11
        //认证额度
        val QUOTA_DETAIL_URL = "$IP/api/Log/getLavelogList"
        val QUOTA_DETAIL_CODE = 12
        //用户信息
        val USER_INFO_URL = "$IP/api/User/getRecycleSetPage"
        val USER_INFO_CODE = 13
        //暂存点列表
        val DeliveryList_URL = "$IP/api/Order/getDeliveryList"
        val DeliveryList_CODE = 14
        // 获取页面内容
        val GET_PAGE_URL = "$IP/api/Common/getPage"
        val GET_PAGE_CODE = 15
        // 暂存点投递
        val POST_DELIVERY_URL = "$IP/api/Order/postDelivery"
        val POST_DELIVERY_CODE = 16
        // 推送确认
        val POST_SURE_URL = "$IP/api/Order/postPushConfirm"
        val POST_SURE_CODE = 17
        // 下单
        val POST_ORDER_URL = "$IP/api/Order/postRecycleAdd"
        val POST_ORDER_CODE = 18
        // 获取订单状态
        val GET_TYPE_URL = "$IP/api/Order/getRecycleInfo"
        val GET_TYPE_CODE = 19

        /**
         * 0 lies outside the 1 to 19 range of the other codes, so it cannot collide with them.
         */
        val UPLOAD_CODE = 0

        /**
         * This block runs after the property initialisers above it, in declaration order, so
         * isDebug ends up true either way.
         */
        init {
            isDebug = true
        }
    }


}
