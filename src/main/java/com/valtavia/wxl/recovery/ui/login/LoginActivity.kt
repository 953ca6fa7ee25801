/*
 * Runs the password login screen: it offers a saved session, a consent dialog, and the form that
 * posts credentials. initData may jump straight to MainActivity when a token is stored, and
 * otherwise shows the consent dialog until it has been accepted once. initListener wires the form,
 * and the login button only calls sendLogin once the phone, password and is_check checks pass.
 * sendLogin posts JSON through HttpUtil with Config.LOGIN_CODE as the tag, and handler reacts to
 * that tag by storing token, account and uid before opening MainActivity.
 */
package com.valtavia.wxl.recovery.ui.login

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Message
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import cn.jpush.android.api.JPushInterface

import com.valtavia.wxl.recovery.MainActivity
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.weight.MediumEditView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.wt.weiutils.utils.HttpUtil

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : ProActivity() {

    /**
     * Consent flag, flipped only by the image_check listener; login is refused while it is false.
     */
    var is_check = false
    /**
     * Captured from the form when the login button is clicked, then reused by sendLogin and by
     * handler, which saves this clicked value as the account even if the field was edited during
     * the request.
     */
    var mobile = ""
    var password = ""
    private var dialog_tips: Dialog? = null


    override fun setContentView(): Int {
        return R.layout.ui_login
    }

    override fun initView() {
    }


    override fun initData() {

        // Prefills the phone field before the token check, so the value is set even when the
        // screen is about to be left.
        if (Share.getAccount(this) != "") {
            findViewById<MediumEditView>(R.id.edit_mobile)
                .setText(Share.getAccount(this))
        }

        // A stored token counts as an active session: go to MainActivity and return early, which
        // also skips the consent dialog below.
        if (Share.getToken(this) != "") {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        // An empty sign means the consent dialog has never been accepted; accepting stores a
        // non-empty value, so it appears only until then.
        if (Share.getSign(this) == "") {
            dialog_Explain()
        }

        log("Apps.getMacAddress()================>" + JPushInterface.getRegistrationID(this))


    }

    override fun initListener() {

        findViewById<ImageView>(R.id.image_check)
            .setOnClickListener {

                // Both branches invert the flag, and the drawable is chosen to match the new
                // state.
                if (!is_check) {
                    is_check = !is_check
                    findViewById<ImageView>(R.id.image_check)
                        .setImageResource(R.drawable.xieyi_yes)
                } else {
                    is_check = !is_check
                    findViewById<ImageView>(R.id.image_check)
                        .setImageResource(R.drawable.xieyi_not)
                }

            }


        //找回密码
        findViewById<MediumTextView>(R.id.text_find_pwd)
            .setOnClickListener {
                // No finish here, so Back from FindPwdActivity returns to this screen.
                startActivity(Intent(this, FindPwdActivity::class.java))
            }


        //验证码登录
        findViewById<MediumTextView>(R.id.text_change_code)
            .setOnClickListener {
                startActivity(Intent(this, LoginCodeActivity::class.java))
                // Finishing swaps this screen for the code-login screen instead of stacking them.
                finish()
            }

        //服务协议
        findViewById<MediumTextView>(R.id.text_xieyi)
            .setOnClickListener {
                startActivity(Intent(this, WebViewActivity::class.java)
                    .putExtra("type", "16"))
            }
        //隐私政策
        findViewById<MediumTextView>(R.id.text_xieyi1)
            .setOnClickListener {
                startActivity(Intent(this, WebViewActivity::class.java)
                    .putExtra("type", "24"))
            }

        //清空手机号码
        findViewById<ImageView>(R.id.image_close)
            .setOnClickListener {
                findViewById<MediumEditView>(R.id.edit_mobile).setText("")
            }




        // Shows the clear button only while the phone field has text.
        findViewById<MediumEditView>(R.id.edit_mobile)
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                    if (s.toString() != "") {
                        findViewById<ImageView>(R.id.image_close).visibility = View.VISIBLE

                    } else {
                        findViewById<ImageView>(R.id.image_close).visibility = View.GONE
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }
            })

        //登录
        findViewById<MediumTextView>(R.id.btn_login)
            .setOnClickListener {

                mobile = findViewById<MediumEditView>(R.id.edit_mobile).text.toString()
                password = findViewById<MediumEditView>(R.id.edit_login_pwd).text.toString()

                // Checks run in order and only the first failure is toasted, e.g. an empty phone
                // with no consent only reports the phone.
                when {
                    mobile == "" -> showToastShort("请输入手机号")
                    password == "" -> showToastShort("密码不能为空")
                    !is_check -> showToastShort("请同意服务使用协议")
                    else -> sendLogin()
                }

            }


    }


    private fun sendLogin() {

        val jsObj = JSONObject()
        jsObj.put("account", mobile)
        jsObj.put("password", password)
        // Fixed value sent with every password login.
        jsObj.put("type", 2)
        jsObj.put("jpush_device_id", JPushInterface.getRegistrationID(this))
        HttpUtil.getInstance()
            .postJson(Config.LOGIN_URL, jsObj.toString(), Config.LOGIN_CODE, "", handler)
        // Shown after the request is queued and dismissed in handler when the LOGIN_CODE reply
        // arrives.
        loadingDialog!!.show()

    }

    override fun handler(msg: Message) {

        // Every message is cast to a String body before the what value is checked.
        val json = msg.obj as String

        when (msg.what) {
            Config.LOGIN_CODE -> {
                loadingDialog!!.dismiss()
                // An unparsable body becomes an empty object, so optInt gives 0 and the reply is
                // ignored after the loading dialog closes.
                val jsObject = try { JSONObject(json) } catch (e: JSONException) { JSONObject() }
                // Only code 1 counts as success, and any other code just dismisses the loading
                // dialog without a message.
                if (jsObject.optInt("code") == 1) {
                    val msg = jsObject.optString("msg")
                    showToastShort(msg)
                    val data = jsObject.optJSONObject("data")!!
                    val userinfo = data.optJSONObject("userinfo")!!
                    val token = userinfo.optString("token")
                    // The uid is read from data itself, while the token is read from the nested
                    // userinfo object.
                    val uid = data.optInt("id")
                    Share.saveToken(this, token)
                    Share.saveAccount(this, mobile)
                    Share.saveUid(this, uid)
                    startActivity(Intent(this, MainActivity::class.java))
                    finish()
                }
            }

        }
    }

    /**
     * The right header action closes the screen.
     */
    override fun onRightClick(v: View) {
        finish()
    }


    private fun dialog_Explain() {
        val layoutInflater = this.layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_xieyi, null)
        // setContentView is called after show, because the AlertDialog installs its own layout
        // when it is first shown.
        dialog_tips = AlertDialog.Builder(this).create()
        dialog_tips!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog_tips!!.show()
        dialog_tips!!.setContentView(view)
        dialog_tips!!.setCanceledOnTouchOutside(true)  //设置点击Dialog外部任意区域关闭Dialog
        val windowManager = this.windowManager
        val display = windowManager.defaultDisplay
        val lp = dialog_tips!!.window!!.attributes
        lp.width = display.width //设置宽度
        // Sets the vertical offset to the full display height, and the width above spans the
        // display.
        lp.y = display.height
        dialog_tips!!.window!!.attributes = lp
        val agreementText = SpannableStringBuilder()
        val privacyText = SpannableStringBuilder()
        val spannableString = SpannableStringBuilder()
        agreementText.append("请您务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：为了向你提供即时通讯、内容分享等服务，我们需要收集您的设备信息、操作日志等个人信息，你可以在“设置”中查看、变更、删除个人信息并管理你的授权。\n" +
                "你可阅读")
            .append("《服务协议》").append("和")
        privacyText.append("《隐私政策》")
            .append("了解详细信息。如你同意请点击“同意”开始接受我们的服务")
        // Offsets 113 to 118 index into agreementText, and the link opens the same type 16 page as
        // the text_xieyi listener.
        agreementText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@LoginActivity, WebViewActivity::class.java)
                intent.putExtra("type", "16")
                startActivity(intent)
            }
        }, 113, 118, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        agreementText.setSpan(ForegroundColorSpan(Color.parseColor("#7dcdbb")), 113, 118, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        dialog_tips!!.findViewById<TextView>(R.id.text_info_xieyi).movementMethod = LinkMovementMethod.getInstance()
        dialog_tips!!.findViewById<TextView>(R.id.text_info_xieyi).text = agreementText
        // Offsets 0 to 6 cover the six characters of 《隐私政策》 at the start of privacyText, which
        // opens type 24 like text_xieyi1.
        privacyText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = Intent(this@LoginActivity, WebViewActivity::class.java)
                intent.putExtra("type", "24")
                startActivity(intent)
            }
        }, 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        dialog_tips!!.findViewById<TextView>(R.id.text_info_xieyi).text = privacyText
        privacyText.setSpan(ForegroundColorSpan(Color.parseColor("#7dcdbb")), 0, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // Appending copies both texts with their spans and shifts the privacy span. If
        // agreementText has length N, that link covers N to N+6.
        spannableString.append(agreementText).append(privacyText)
        dialog_tips!!.findViewById<TextView>(R.id.text_info_xieyi).text = spannableString
        dialog_tips!!.findViewById<TextView>(R.id.text_order_sure)
            .setOnClickListener {
                dialog_tips!!.dismiss()
                // Stores a non-empty sign so that the check in initData skips the dialog on later
                // launches.
                Share.saveSign(this, "1111")
            }

        dialog_tips!!.findViewById<TextView>(R.id.text_cancel)
            .setOnClickListener {
                dialog_tips!!.dismiss()
                // Declining closes the login screen entirely.
                finish()
            }

    }



}
