/*
 * Shows the user's remaining quota and fetches it again on every resume. getInfo posts an empty
 * JSON body with the stored token. handler matches USER_INFO_CODE, dismisses the loader and, on
 * code 1, writes data.lave_money behind a currency sign. The detail button opens
 * QuotaDetailActivity.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.content.Intent
import android.os.Message

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.weight.BoldTextView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.wt.weiutils.utils.HttpUtil

import org.json.JSONObject

class QuotaActivity : ProActivity() {
    var mobile = ""

    override fun initView() {
    }

    override fun setContentView(): Int {
        return R.layout.ui_quota
    }

    override fun initData() {
        setStatusBar(R.color.white)
        titleBar!!.setTitle("我的额度")
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btn_see_detail).setOnClickListener {
            val intent = Intent(this, QuotaDetailActivity::class.java)
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
        getInfo()
    }


    private fun getInfo() {

        // The body is empty, so the user is identified by the token alone.
        val json = JSONObject()
        HttpUtil.getInstance().postJson(
            Config.USER_INFO_URL,
            json.toString(),
            Config.USER_INFO_CODE,
            Share.getToken(this),
            handler
        )
        loadingDialog!!.show()
    }

    override fun handler(msg: Message) {
        val resp = msg.obj as String

        if (msg.what == Config.USER_INFO_CODE) {
            loadingDialog!!.dismiss()
            val obj = JSONObject(resp)
            val code = obj.optInt("code")
            if (code == 1) {
                val data = obj.optJSONObject("data")
                // With code 1, a missing data object makes the !! throw, and a missing lave_money
                // key makes getString throw a JSONException.
                val lave_money = data!!.getString("lave_money")

                findViewById<BoldTextView>(R.id.text_lave_money).text = "￥$lave_money"
            }

        }
    }


}
