/*
 * Shows the details of one recycling order, looked up by the order number passed in the launching
 * intent. Each time the screen resumes, getInfo posts that number to the detail endpoint and shows
 * a loading dialog. The response comes back through handler, tagged with RECOVERY_DETAIL_CODE, and
 * handler parses it into an ArrivedInfo. It then fills the text fields and rebuilds the item grid
 * and the two image strips.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.google.android.flexbox.FlexboxLayout
import com.valtavia.wxl.recovery.Apps
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.info.ArrivedInfo
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.wt.weiutils.utils.HttpUtil
import com.wt.weiutils.utils.ImageUtil

import org.json.JSONObject

class ArrivedActivity: ProActivity() {
    /**
     * Set only when a response reports code 1, and read only inside that same branch.
     */
    lateinit var info: ArrivedInfo
    /**
     * Placeholder value that initData always overwrites before getInfo can run from onResume.
     */
    var order_number = "order_number"
    override fun initData() {
        setStatusBar(R.color.white)
        titleBar!!.setTitle("回收详情")
        // A missing extra becomes the literal string "null" through Kotlin's nullable toString, so
        // the request still gets sent.
        order_number = intent.getStringExtra("order_number").toString()
    }

    override fun initView() {

    }

    override fun initListener() {

    }

    override fun setContentView(): Int = R.layout.ui_recovery_detail

    override fun handler(msg: Message) {
        // Every message reaching this handler must carry a String in obj, because the cast runs
        // before what is checked.
        var result: String = msg.obj as String
        if (msg.what == Config.RECOVERY_DETAIL_CODE) {
            // Closes the dialog opened in getInfo, whether or not the request succeeded.
            loadingDialog!!.dismiss()


            val jsonObject = JSONObject(result)
            val code = jsonObject.optInt("code")
            // Only code 1 fills the screen; any other code leaves the previous contents as they
            // were.
            if (code == 1) {
                val data = jsonObject.optString("data")
                info = gson!!.fromJson(data, ArrivedInfo::class.java)
                findViewById<MediumTextView>(R.id.text_shou_time).text = info.recycledate//收货时间
                findViewById<MediumTextView>(R.id.text_total_price).text = "+￥${info.price}"//总价
                findViewById<MediumTextView>(R.id.text_username).text = "${info.name}   ${info.mobile}"//联系人
                findViewById<MediumTextView>(R.id.text_address).text = info.address//地址
                findViewById<MediumTextView>(R.id.text_order_number).text = info.order_number//订单编号
                findViewById<MediumTextView>(R.id.text_type).text = info.recycle_item_text//回收类型
                findViewById<MediumTextView>(R.id.text_creat_time).text = info.createdate//交易时间

                // An empty notes string shows "无" instead of a blank remark.
                if (info.notes == "") {
                    findViewById<MediumTextView>(R.id.text_remark).text = "无"//备注
                } else {
                    findViewById<MediumTextView>(R.id.text_remark).text = info.notes//备注
                }
                if (info.is_refuse) {//是否代拉
                    // refuse_price is parsed as a number here. For example, "5.00" shows the
                    // helper fee, while "0" shows just "是".
                    if (info.refuse_price.toDouble() > 0) {
                        findViewById<MediumTextView>(R.id.text_is_dai).text = "是     帮带费用：￥${info.refuse_price}"
                    } else {
                        findViewById<MediumTextView>(R.id.text_is_dai).text = "是"
                    }

                } else {
                    findViewById<MediumTextView>(R.id.text_is_dai).text = "否"
                }

                // Cleared first because onResume fetches again on every return, which would
                // otherwise append duplicate rows.
                findViewById<FlexboxLayout>(R.id.flex_second).removeAllViews()
                for (i in 0 until info.recycle_item_list.size) {
                    val second = info.recycle_item_list[i]
                    val root =
                        LayoutInflater.from(context)
                            .inflate(R.layout.item_success_second, null)
                    val layoutParams = root.findViewById<RelativeLayout>(R.id.relative_all).layoutParams as LinearLayout.LayoutParams
                    // Each cell takes half the screen width, so the flexbox fits two per row. On a
                    // 1080-pixel-wide screen, each cell is 540.
                    layoutParams.width = Apps.getPhoneWidth() / 2
                    root.findViewById<RelativeLayout>(R.id.relative_all).layoutParams = layoutParams
                    // Even indexes sit in the left column and hide the divider, while odd indexes
                    // (the right column) show it. For example, items 0 and 2 hide it and item 1
                    // shows it.
                    if (i % 2 == 0) {
                        root.findViewById<View>(R.id.view_line).visibility = View.INVISIBLE
                    } else {
                        root.findViewById<View>(R.id.view_line).visibility = View.VISIBLE
                    }
                    root.findViewById<MediumTextView>(R.id.text_success_weight).text = "${second.weight}${second.unit}"
                    root.findViewById<MediumTextView>(R.id.text_success_title).text = second.name
                    root.findViewById<MediumTextView>(R.id.text_success_price).text = "￥${second.sum_price}"
                    findViewById<FlexboxLayout>(R.id.flex_second).addView(root)
                }
                findViewById<FlexboxLayout>(R.id.flex_image1).removeAllViews()
                // Order photos go into flex_image1 and the user's own photos into flex_image2,
                // each cleared first for the same reason as the grid.
                for (i in 0 until info.recycle_images.size) {
                    val root =
                        LayoutInflater.from(context)
                            .inflate(R.layout.item_image, null)
                    ImageUtil.getInstance()
                        .loadRoundCircleImage(this, root.findViewById(R.id.image_image), info.recycle_images[i])
                    findViewById<FlexboxLayout>(R.id.flex_image1).addView(root)
                }

                findViewById<FlexboxLayout>(R.id.flex_image2).removeAllViews()
                for (i in 0 until info.user_images.size) {
                    val root =
                        LayoutInflater.from(context)
                            .inflate(R.layout.item_image, null)
                    ImageUtil.getInstance()
                        .loadRoundCircleImage(this, root.findViewById(R.id.image_image), info.user_images[i])
                    findViewById<FlexboxLayout>(R.id.flex_image2).addView(root)
                }

            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the details on every resume, so the screen refreshes after returning from other
        // screens.
        getInfo()
    }

    //获取回收详情
    private fun getInfo() {
        // The request body is a single JSON field, {"order_number": value}.
        var jsonObject = JSONObject()
        jsonObject.put("order_number", order_number)
        HttpUtil.getInstance()
            .postJson(
                Config.RECOVERY_DETAIL_URL,
                jsonObject.toString(),
                Config.RECOVERY_DETAIL_CODE,
                Share.getToken(this),
                handler
            )
        // Shown after the post is queued; only a message tagged with RECOVERY_DETAIL_CODE
        // dismisses it.
        loadingDialog!!.show()
    }

}
