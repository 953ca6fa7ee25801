/*
 * Resets the account password in two server round trips: the get-code view requests a verification
 * code for the mobile number, and the confirm button sends that code with the new password. Both
 * requests are posted through HttpUtil with this activity's handler and a request code, and
 * handler() branches on msg.what to handle each JSON reply. A successful code request starts a
 * Time countdown whose 1234 messages relabel the get-code view. Field values are reread from the
 * views on every click before a request is built.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.os.Message
import android.view.View

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.weight.MediumEditView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.valtavia.wxl.recovery.weight.RegularTextView
import com.wt.weiutils.utils.HttpUtil
import com.wt.weiutils.utils.Time

import org.json.JSONObject

class ChangePwdActivity:ProActivity() {

    /**
     * Filled from the views on each click and read by sendCode and sendResetPwd; event stays
     * "resetpwd" for every code request.
     */
    var mobile:String=""
    var event:String="resetpwd"
    var yzm:String=""
    var newpassword:String=""

    override fun handler(msg: Message) {

        val json:String=msg.obj as String

        if (msg.what==Config.FIND_PWD_CODE){
            loadingDialog!!.dismiss()
            val jsonObject:JSONObject= JSONObject(json)
            // Only code 1 shows the server's msg and closes the screen; any other code just
            // dismisses the loading dialog, leaving the form open for another try.
            if (jsonObject.optInt("code")==1){

                val msg:String=jsonObject.optString("msg")
                showToastShort(msg)
                finish()
            }

        }else if (msg.what==Config.GET_CODE_CODE){
            loadingDialog!!.dismiss()

            val jsonObject:JSONObject= JSONObject(json)
            if (jsonObject.optInt("code")==1){
                val msg:String=jsonObject.optString("msg")
                showToastShort(msg)


                // Blocking clicks here stops a second code request while the countdown runs; 1234
                // is the what value the branch below matches.
                findViewById<RegularTextView>(R.id.text_get_code).isClickable=false
                Time(60, 1234, handler).start()
            }


        }else if (msg.what==1234){
            // countdown tick: arg1 holds the remaining seconds
            val time:Int=msg.arg1
            // For example, arg1 of 42 shows "42 S"; at 0 the label switches to the resend text and
            // clicks are allowed again.
            if (time>0){
                findViewById<RegularTextView>(R.id.text_get_code).text=""+time+" S"

            }else{
                findViewById<RegularTextView>(R.id.text_get_code).text="重新发送"
                findViewById<RegularTextView>(R.id.text_get_code).isClickable=true
            }

        }

    }

    override fun initView() {
        // A saved account prefills the mobile view and enables the get-code view with the green
        // background; without one the view stays disabled.
        if (Share.getAccount(this)!=""){
            findViewById<MediumTextView>(R.id.edit_mobile).text=Share.getAccount(this)
            findViewById<RegularTextView>(R.id.text_get_code).setBackgroundResource(R.drawable.btn_green)
            findViewById<RegularTextView>(R.id.text_get_code).isEnabled=true
        }else{
            findViewById<RegularTextView>(R.id.text_get_code).isEnabled=false
        }


    }

    override fun initData() {
        setStatusBar(R.color.white)
        titleBar!!.setTitle("更改密码")
        titleBar!!.setLineVisible(false)
    }

    override fun initListener() {
        findViewById<RegularTextView>(R.id.text_get_code).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mobile=findViewById<MediumTextView>(R.id.edit_mobile).text.toString()

                if (mobile==""){
                    showToastShort("请输入电话号码")
                }else{
                    sendCode()
                }
            }

        })

        findViewById<MediumTextView>(R.id.btn_sure).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                mobile=findViewById<MediumTextView>(R.id.edit_mobile).text.toString()
                yzm=findViewById<MediumEditView>(R.id.text_login_code).text.toString()

                newpassword=findViewById<MediumEditView>(R.id.edit_login_pwd).text.toString()

                // Checks run in order and stop at the first failure, each with its own toast; the
                // new password must match the confirmation field exactly.
                if (mobile==""){
                    showToastShort("请输入手机号")
                }
                else if (yzm==""){
                    showToastShort("验证码不能为空")
                }
                else if (newpassword==""){
                    showToastShort("密码不能为空")
                }
                else if (newpassword!=findViewById<MediumEditView>(R.id.edit_login_again).text.toString()){
                    showToastShort("两次密码输入不一致")
                }
                else {
                    sendResetPwd()
                }
            }

        })
    }

    private fun sendCode() {
        val jsonObject:JSONObject= JSONObject()
        jsonObject.put("mobile",mobile)
        jsonObject.put("event",event)

        // The reply comes back to handler() under GET_CODE_CODE, which dismisses the dialog shown
        // next.
        HttpUtil.getInstance().postJson(Config.GET_CODE_URL,jsonObject.toString(),Config.GET_CODE_CODE,"",handler)
        loadingDialog!!.show()
    }
    private fun sendResetPwd() {
        val jsonObject:JSONObject= JSONObject()
        jsonObject.put("mobile",mobile)
        jsonObject.put("captcha",yzm)
        jsonObject.put("type",2)
        jsonObject.put("newpassword",newpassword)

        HttpUtil.getInstance().postJson(Config.FIND_PWD_URL,jsonObject.toString(),Config.FIND_PWD_CODE,"",handler)
        loadingDialog!!.show()
    }
    override fun setContentView(): Int {

        return R.layout.ui_change_pwd
    }
}
