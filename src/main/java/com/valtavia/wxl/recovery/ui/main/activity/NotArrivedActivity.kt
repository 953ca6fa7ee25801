/*
 * Shows one recovery order's details, looked up by order number, and lets the user mark arrival or
 * call the customer. Each onResume calls getInfo, which posts a detail request; the reply comes
 * back through handler under RECOVERY_DETAIL_CODE, where it is parsed into info and written into
 * the views. Tapping start opens AddRecoveryActivity at once when the status already reads as
 * arrived; otherwise it opens a confirm dialog whose sure button posts the arrival, and a
 * successful reply opens AddRecoveryActivity and closes the dialog. Calling first checks
 * CALL_PHONE, and request code 234 routes a grant back to the call dialog.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.view.LayoutInflater
import android.widget.ImageView

import androidx.core.app.ActivityCompat

import com.google.android.flexbox.FlexboxLayout
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.info.ArrivedInfo
import com.valtavia.wxl.recovery.weight.BoldTextView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.wt.weiutils.utils.HttpUtil
import com.wt.weiutils.utils.ImageUtil

import org.json.JSONObject

class NotArrivedActivity : ProActivity() {

    /**
     * A new dialog is built on each dialogSure call, and this reference is replaced each time;
     * handler dismisses the latest one after a successful arrival post.
     */
    private var dialog_tips: Dialog? = null
    /**
     * Reassigned whole on every successful detail reply, so the click listeners always read the
     * most recent fetch.
     */
    lateinit var info: ArrivedInfo
    var order_number = ""
    var mobile = ""

    override fun initView() {
    }

    override fun setContentView(): Int {
        return R.layout.ui_recovery_arrived
    }

    override fun initData() {
        setStatusBar(R.color.white)
        titleBar!!.setTitle("回收详情")
        // If the extra is absent, getStringExtra gives null and toString turns it into the text
        // "null", which is then sent as the order number.
        order_number = intent.getStringExtra("order_number").toString()
    }

    override fun onResume() {
        super.onResume()
        // Fetching here rather than in initData refreshes the details every time the screen comes
        // back to the front, such as after returning from AddRecoveryActivity.
        getInfo()
    }

    override fun initListener() {
        findViewById<BoldTextView>(R.id.text_arrived_start).setOnClickListener {
            // info is only set once a detail response with code 1 has been handled; until then
            // the tap does nothing.
            if (!::info.isInitialized) return@setOnClickListener
            // Orders already at the arrived status skip confirmation and go straight on with the
            // same order number; any other status must be confirmed and posted first.
            if (info.status_text == "已到达") {
                val intent =
                    Intent(this@NotArrivedActivity, AddRecoveryActivity::class.java)
                intent.putExtra("order_number", order_number)
                startActivity(intent)
            } else dialogSure()

        }
        findViewById<BoldTextView>(R.id.text_call).setOnClickListener {
            // Kept in a field because the call dialog may open later, from the permission result,
            // and reads mobile then. Before the detail has arrived there is no number yet.
            if (!::info.isInitialized) return@setOnClickListener
            mobile = info.mobile
            phoneCall()
        }

    }

    private fun getInfo() {

        val json = JSONObject()
        json.put("order_number", order_number)
        // The reply arrives later through handler with what set to RECOVERY_DETAIL_CODE, and the
        // loading dialog shown below is dismissed there.
        HttpUtil.getInstance().postJson(
            Config.RECOVERY_DETAIL_URL,
            json.toString(),
            Config.RECOVERY_DETAIL_CODE,
            Share.getToken(this),
            handler
        )
        loadingDialog!!.show()
    }

    private fun postArrived() {
        val json = JSONObject()
        json.put("order_number", order_number)
        HttpUtil.getInstance().postJson(
            Config.RECOVERY_ARRIVED_URL,
            json.toString(),
            Config.RECOVERY_ARRIVED_CODE,
            Share.getToken(this),
            handler
        )
        loadingDialog!!.show()
    }


    override fun handler(msg: Message) {
        // The cast happens before the code is checked, so every message that reaches this handler
        // must carry a String.
        val resp = msg.obj as String

        if (msg.what == Config.RECOVERY_DETAIL_CODE) {
            loadingDialog!!.dismiss()
            val obj = JSONObject(resp)
            val code = obj.optInt("code")
            // Any other code leaves info and the views as they were; only the loading dialog is
            // dismissed.
            if (code == 1) {
                val data = obj.optString("data")
                info = gson!!.fromJson(data, ArrivedInfo::class.java)
                findViewById<MediumTextView>(R.id.text_door_time).text =
                    "上门时间：" + info.reachtime
                findViewById<MediumTextView>(R.id.text_username).text =
                    info.name + "   " + info.mobile
                findViewById<MediumTextView>(R.id.text_address).text = info.address
                findViewById<MediumTextView>(R.id.text_order_number).text = info.order_number
                findViewById<MediumTextView>(R.id.text_type).text = info.recycle_item_text
                findViewById<MediumTextView>(R.id.text_creat_time).text = info.createdate
                findViewById<BoldTextView>(R.id.text_status).text = info.status_text

                // An empty notes string shows a placeholder instead of a blank line.
                if (info.notes == "")
                    findViewById<MediumTextView>(R.id.text_remark).text = "无"
                else
                    findViewById<MediumTextView>(R.id.text_remark).text = info.notes


                if (info.is_refuse) {
                    // refuse_price is a string parsed here: "5.00" shows the fee line, while "0"
                    // shows only the yes label. A non-numeric value throws NumberFormatException.
                    if (info.refuse_price.toDouble() > 0)
                        findViewById<MediumTextView>(R.id.text_is_dai).text =
                            "是     帮带费用：￥" + info.refuse_price
                    else
                        findViewById<MediumTextView>(R.id.text_is_dai).text = "是"
                } else
                    findViewById<MediumTextView>(R.id.text_is_dai).text = "否"

                // Cleared first because every resume fetches again; without this, each refetch
                // would append a second copy of the images.
                findViewById<FlexboxLayout>(R.id.flex_second).removeAllViews()
                for (i in 0 until info.user_images.size) {
                    val imageView =
                        LayoutInflater.from(context).inflate(R.layout.item_image, null)
                    ImageUtil.getInstance().loadRoundCircleImage(
                        this,
                        imageView.findViewById<ImageView>(R.id.image_image),
                        info.user_images[i]
                    )
                    findViewById<FlexboxLayout>(R.id.flex_second).addView(imageView)
                }
            }
        } else if (msg.what == Config.RECOVERY_ARRIVED_CODE) {
            loadingDialog!!.dismiss()
            val obj = JSONObject(resp)
            val code = obj.optInt("code")
            if (code == 1) {
                // This is the same destination as the direct path taken for orders that have
                // already arrived.
                val intent = Intent(this, AddRecoveryActivity::class.java)
                intent.putExtra("order_number", order_number)
                startActivity(intent)
                // dialog_tips exists here because postArrived is only called from the dialog that
                // dialogSure builds.
                dialog_tips!!.dismiss()
            }
        }


    }

    private fun dialogSure() {
        val view = layoutInflater.inflate(R.layout.dialog_sure, null)
        dialog_tips = AlertDialog.Builder(this).create()
        dialog_tips!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog_tips!!.show()
        dialog_tips!!.setContentView(view)
        dialog_tips!!.setCanceledOnTouchOutside(true)

        val d = this.windowManager.defaultDisplay // 为获取屏幕宽、高
        val p = dialog_tips!!.window!!.attributes // 获取对话框当前的参数值
        // The division is integer and comes first, so on a 1080 px wide screen this gives 1080 / 5
        // = 216, times 4 = 864 px.
        p.width = (d.width / 5) * 4 // 宽度设置为屏幕的4/5
        dialog_tips!!.window!!.attributes = p //设置生效


        view.findViewById<MediumTextView>(R.id.text_dialog_cancel).setOnClickListener {
            dialog_tips!!.dismiss()
        }

        view.findViewById<MediumTextView>(R.id.text_dialog_sure).setOnClickListener {
            // The dialog stays open while the request runs; it closes only when the reply has code
            // 1, so on any other code it remains open.
            postArrived()
        }

    }

    private fun phoneCall() {
        // When the permission is already granted, the dialog opens at once; otherwise the answer
        // arrives in onRequestPermissionsResult under code 234.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.CALL_PHONE
            ) == PackageManager.PERMISSION_GRANTED
        ) phoneCallDialog()
        else
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.CALL_PHONE
                ), 234
            )
    }

    private fun phoneCallDialog() {
        val builder: AlertDialog.Builder =
            AlertDialog.Builder(this).setMessage("是否拨打电话?")
        builder.setPositiveButton("拨打",
            DialogInterface.OnClickListener { di, i ->
                val intent = Intent(Intent.ACTION_CALL)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // Reads the mobile field as set by the call button, since this may run later, from
                // the permission result.
                intent.data = Uri.parse("tel:" + mobile)
                startActivity(intent)
                di.dismiss()
            })
        builder.setNegativeButton("取消",
            DialogInterface.OnClickListener { di, i -> })
        builder.show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because exactly one permission is requested; a denial
        // ends silently, with no dialog.
        if (requestCode == 234 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            phoneCallDialog()
    }


}
