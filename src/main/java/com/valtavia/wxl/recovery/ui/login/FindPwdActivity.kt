/*
 * Drives a password-reset screen: the user enters a phone number, requests a verification code,
 * and then submits that code with a new password typed twice. Button listeners validate the fields
 * and post JSON bodies through HttpUtil, tagging each request with a what code; replies come back
 * as Messages to handler, which branches on that code. A successful code request starts a Time
 * countdown that sends what-1234 ticks to the same handler, keeping the code button unclickable
 * until the count reaches zero. A successful reset shows the server's msg and closes the activity.
 */
package com.valtavia.wxl.recovery.ui.login

import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.wt.weiutils.utils.HttpUtil
import com.wt.weiutils.utils.Time
import kotlinx.android.synthetic.main.ui_find_pwd.*

import org.json.JSONException
import org.json.JSONObject

class FindPwdActivity : ProActivity() {

    /**
     * Refreshed from edit_mobile on each click before a request is sent, so every request uses the
     * text present at click time.
     */
    var mobile = ""
    /**
     * Sent as "event" only in the code request; sendResetPwd does not include it.
     */
    var event = "resetpwd"
    var yzm = ""
    var newpassword = ""
    /**
     * Each reply branch dismisses the loading dialog before it checks the response, so the dialog
     * closes on failures too; unparsable text becomes an empty JSONObject whose optInt("code") is
     * 0, which counts as failure.
     */
    override fun handler(msg: Message) {
        val obj = msg.obj as String
        if (msg.what == Config.FIND_PWD_CODE) {
            loadingDialog!!.dismiss()
            val jsonObject = try { JSONObject(obj) } catch (e: JSONException) { JSONObject() }
            val code = jsonObject.optInt("code")
            // Only code 1 counts as success; any other code keeps the screen open with the entered
            // fields so the user can try again.
            if (code == 1) {
                showToastShort(jsonObject.optString("msg"))
                finish()
            }
        } else if (msg.what == Config.GET_CODE_CODE) {
            loadingDialog!!.dismiss()
            val jsonObject = try { JSONObject(obj) } catch (e: JSONException) { JSONObject() }
            val code = jsonObject.optInt("code")
            if (code == 1) {
                showToastShort(jsonObject.optString("msg"))
                // Blocks further taps while the countdown runs; the tick branch below makes the
                // button clickable again once arg1 reaches 0.
                text_get_code.isClickable = false
                // Started with 60 and the what code 1234, which the next branch matches, and posts
                // its ticks to this activity's handler.
                val time = Time(60, 1234, handler)
                time.start()
            }
        } else if (msg.what == 1234) {
            // countdown tick from Time: arg1 holds the remaining seconds
            val time = msg.arg1
            if (time > 0) {
                text_get_code.text = time.toString() + " S"
            } else {
                text_get_code.text = "重新发送"
                text_get_code.isClickable = true
            }
        }
    }

    /**
     * A saved account prefills the phone field and enables the code button at once; with no saved
     * account the button stays disabled until the text watcher sees 11 characters.
     */
    override fun initView() {
        if (Share.getAccount(this) != "") {
            edit_mobile.setText(Share.getAccount(this))
            text_get_code.setBackgroundResource(R.drawable.btn_green)
            text_get_code.isEnabled = true
        } else {
            text_get_code.isEnabled = false
        }
    }

    override fun initData() {
        setStatusBar(R.color.white)
        titleBar!!.setTitle("忘记密码")
        titleBar!!.setLineVisible(false)
    }

    override fun initListener() {
        image_close.setOnClickListener {
            edit_mobile.setText("")
        }
        text_get_code.setOnClickListener {
            mobile = edit_mobile.text.toString()
            if (mobile == "") {
                showToastShort("请输入电话号码")
                return@setOnClickListener
            }
            sendCode()
        }

        edit_mobile.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s.toString() != "") {
                    // Only a length of exactly 11 enables the code button, so 10 or 12 characters
                    // turn it grey and disabled; the clear icon shows for any non-empty text.
                    if (s.toString().length == 11) {
                        text_get_code.setBackgroundResource(R.drawable.btn_green)
                        text_get_code.isEnabled = true
                    } else {
                        text_get_code.setBackgroundResource(R.drawable.btn_grey)
                        text_get_code.isEnabled = false
                    }
                    image_close.visibility = View.VISIBLE
                } else {
                    image_close.visibility = View.GONE
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        btn_sure.setOnClickListener {
            mobile = edit_mobile.text.toString()
            yzm = text_login_code.text.toString()
            newpassword = edit_login_pwd.text.toString()
            // The checks run in order: phone, code, new password, confirmation. The first one that
            // fails shows its toast and stops, so only one message appears per tap.
            if (mobile == "") {
                showToastShort("请输入手机号")
                return@setOnClickListener
            }
            if (yzm == "") {
                showToastShort("验证码不能为空")
                return@setOnClickListener
            }
            // The new password must not be empty, and the two password fields must match exactly.
            if (newpassword == "") {
                showToastShort("密码不能为空")
                return@setOnClickListener
            }
            if (newpassword != edit_login_again.text.toString()) {
                showToastShort("两次密码输入不一致")
                return@setOnClickListener
            }
            sendResetPwd()
        }

    }

    /**
     * Posts mobile and event as a JSON body tagged GET_CODE_CODE, so the reply reaches that branch
     * of handler, which dismisses the dialog shown here.
     */
    private fun sendCode() {
        var map = JSONObject()
        map.put("mobile", mobile)
        map.put("event", event)
        HttpUtil.getInstance()
            .postJson(Config.GET_CODE_URL, map.toString(), Config.GET_CODE_CODE, "", handler)
        loadingDialog!!.show()
    }

    /**
     * Sends mobile, captcha, the fixed type 2 and newpassword, tagged FIND_PWD_CODE; the
     * confirmation field is only compared on the device and is never sent.
     */
    private fun sendResetPwd() {
        var map = JSONObject()
        map.put("mobile", mobile)
        map.put("captcha", yzm)
        map.put("type", 2)
        map.put("newpassword", newpassword)
        HttpUtil.getInstance()
            .postJson(Config.FIND_PWD_URL, map.toString(), Config.FIND_PWD_CODE, "", handler)
        loadingDialog!!.show()
    }

    override fun setContentView(): Int {
        return R.layout.ui_find_pwd
    }
}
