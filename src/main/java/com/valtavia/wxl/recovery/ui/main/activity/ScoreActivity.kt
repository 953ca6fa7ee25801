/*
 * Shows the signed-in user's rating summary. On every onResume it posts an empty JSON body with
 * the stored token to the user info endpoint. Handler then fills in the name, stars, review count,
 * score and avatar from the reply. Only a reply tagged USER_INFO_CODE whose code is 1 changes the
 * views, while other codes just close the loading dialog.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.os.Message
import android.widget.ImageView

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.weight.BoldTextView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.valtavia.wxl.recovery.weight.RatingBar
import com.wt.weiutils.utils.HttpUtil
import com.wt.weiutils.utils.ImageUtil

import org.json.JSONObject

open class ScoreActivity : ProActivity() {
    override fun initData() {
        setStatusBar(R.color.white)
        titleBar!!.setTitle("我的评分")
    }
    override fun initView() {
    }

    override fun onResume() {
        super.onResume()
        getInfo()
    }

    override fun setContentView(): Int {
        return R.layout.ui_score
    }

    override fun initListener() {
    }
    private fun getInfo() {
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
        val data = msg.obj as String
        if(msg.what== Config.USER_INFO_CODE){
            loadingDialog!!.dismiss()
            val jsonObject = JSONObject(data)
            if(jsonObject.optInt("code")==1){
                val dataJson = jsonObject.optJSONObject("data")
                // getString throws JSONException when a key is missing, and the !! calls fail when
                // data or comment_info is absent. The reply must therefore carry avatar plus
                // nickname, mobile and comment_count inside comment_info.
                val avatar = dataJson!!.getString("avatar")
                val jsonObjectInfo = dataJson.optJSONObject("comment_info")
                val nickname = jsonObjectInfo!!.getString("nickname")
                jsonObjectInfo.getString("mobile")
                val comment_count = jsonObjectInfo.getString("comment_count")
                val star = jsonObjectInfo.optDouble("star")
                findViewById<BoldTextView>(R.id.text_username).text=nickname
                // The bar gets the score truncated toward zero, while text_score shows it in full:
                // 4.7 lights 4 stars and prints 4.7. A missing star gives NaN, which toInt turns
                // into 0.
                findViewById<RatingBar>(R.id.rb).setSelectedNumber(star.toInt())
                findViewById<MediumTextView>(R.id.text_count).text=comment_count+"条评价"
                findViewById<BoldTextView>(R.id.text_score).text=star.toString()
                ImageUtil.getInstance().loadCircleImage(this,findViewById<ImageView>(R.id.image_head),avatar)

            }
        }
    }
}
