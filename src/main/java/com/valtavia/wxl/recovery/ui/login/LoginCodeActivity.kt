/*
 * Logs a user in with a phone number and a one-time SMS code. The listeners collect the number,
 * the code and the agreement checkbox. sendCode and sendLogin post JSON through HttpUtil with a
 * message code and this activity's handler, then show the loading dialog. Replies come back to
 * handler, which branches on msg.what and dismisses the dialog. A successful code request locks
 * the send button behind a 60-step Time countdown that relabels it, and a successful login stores
 * token, account and uid through Share before opening MainActivity.
 */
package com.valtavia.wxl.recovery.ui.login

import android.content.Intent
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView

import cn.jpush.android.api.JPushInterface

import com.valtavia.wxl.recovery.MainActivity
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.weight.MediumEditView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.valtavia.wxl.recovery.weight.RegularTextView
import com.wt.weiutils.utils.HttpUtil
import com.wt.weiutils.utils.Time

import org.json.JSONException
import org.json.JSONObject

open class LoginCodeActivity : ProActivity() {
    /**
     * Set from the edit field on each get-code or login click; after a successful login, handler
     * saves this value, not the field's current text, as the account.
     */
    var mobile = ""
    /**
     * Sent unchanged with every code request.
     */
    var event = "mobilelogin"
    var yzm = ""
    /**
     * Agreement state toggled by image_check; it starts false, so the user must tap the checkbox
     * before login is accepted.
     */
    var is_check = false

    override fun handler(msg: Message) {
        val obj = msg.obj as String
        if (msg.what == Config.CODE_LOGIN_CODE) {
            loadingDialog!!.dismiss()
            // Malformed JSON becomes an empty object, so optInt returns 0 and the success branch
            // is skipped with no toast.
            val jsonObject = try { JSONObject(obj) } catch (e: JSONException) { JSONObject() }
            // Only code 1 is acted on; any other code leaves the screen unchanged after the dialog
            // closes.
            if (jsonObject.optInt("code") == 1) {
                val msg = jsonObject.optString("msg")
                showToastShort(msg)
                val data = jsonObject.optJSONObject("data")
                val userinfo = data.optJSONObject("userinfo")
                val token = userinfo.optString("token")
                val id = data.optInt("id")
                // Token, account and uid are stored before MainActivity starts, and finish removes
                // this screen from the back stack.
                Share.saveToken(this, token)
                Share.saveAccount(this, mobile)
                Share.saveUid(this, id)
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        } else if (msg.what == Config.GET_CODE_CODE) {
            loadingDialog!!.dismiss()
            val jsonObject = try { JSONObject(obj) } catch (e: JSONException) { JSONObject() }
            val code = jsonObject.optInt("code")
            val msg = jsonObject.optString("msg")
            // The server message is shown for both success and failure of the code request.
            showToastShort(msg)
            if (code == 1) {
                // Making the view non-clickable stops repeat requests until the countdown reaches
                // zero and clickability is restored.
                findViewById<RegularTextView>(R.id.text_get_code).isClickable = false
                Time(60, 1234, handler).start()
            }
        } else if (msg.what == 1234) {
            // countdown ticks posted by Time, remaining seconds in arg1
            val arg1 = msg.arg1
            // For example, arg1 = 42 shows "42 S"; at 0 the resend label appears and clicks are
            // allowed again.
            if (arg1 > 0) {
                findViewById<RegularTextView>(R.id.text_get_code).text = "$arg1 S"
            } else {
                findViewById<RegularTextView>(R.id.text_get_code).text = "重新发送"
                findViewById<RegularTextView>(R.id.text_get_code).isClickable = true
            }
        }
    }

    override fun initData() {

    }

    override fun initView() {
        // Prefills the last saved account and enables the code button without the 11-character
        // check that the TextWatcher applies.
        if (Share.getAccount(this) != "") {
            findViewById<MediumEditView>(R.id.edit_mobile).setText(Share.getAccount(this))
            findViewById<RegularTextView>(R.id.text_get_code).setBackgroundResource(R.drawable.btn_green)
            findViewById<RegularTextView>(R.id.text_get_code).isEnabled = true
        } else {
            // Stays disabled until the TextWatcher sees exactly 11 characters.
            findViewById<RegularTextView>(R.id.text_get_code).isEnabled = false
        }
    }

    override fun onRightClick(v: View) {
        finish()
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.text_change_pwd).setOnClickListener {
            // Switches to LoginActivity and finishes this screen, so back does not return here.
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
        findViewById<ImageView>(R.id.image_check).setOnClickListener {
            // The flag and the icon are flipped together, so the image always shows the state that
            // the login check reads.
            if (!is_check){
                is_check = !is_check
                findViewById<ImageView>(R.id.image_check).setImageResource(R.drawable.xieyi_yes)
            }
            else{
                is_check = !is_check
                findViewById<ImageView>(R.id.image_check).setImageResource(R.drawable.xieyi_not)
            }
        }
        findViewById<MediumTextView>(R.id.text_xieyi).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            // WebViewActivity titles page "16" and page "24" and sends them as page_id; any other
            // value loads nothing.
            intent.putExtra("type", "16")
            startActivity(intent)
        }
        findViewById<MediumTextView>(R.id.text_xieyi1).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("type", "24")
            startActivity(intent)
        }
        findViewById<ImageView>(R.id.image_close).setOnClickListener {
            findViewById<MediumEditView>(R.id.edit_mobile).setText("")
        }
        findViewById<RegularTextView>(R.id.text_get_code).setOnClickListener {
            mobile = findViewById<MediumEditView>(R.id.edit_mobile).text.toString()
            // Only emptiness is checked here; length is enforced by the button's enabled state.
            if (mobile == "") {
                showToastShort("请输入电话号码")
                return@setOnClickListener
            }
            sendCode()
        }
        findViewById<MediumEditView>(R.id.edit_mobile).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // For example, 11 characters turn the button green and enabled, while 10 or 12
                // turn it grey and disabled; the clear icon shows whenever the field is non-empty.
                if (s.toString() != "") {
                    if (s.toString().length == 11) {
                        findViewById<RegularTextView>(R.id.text_get_code).setBackgroundResource(R.drawable.btn_green)
                        findViewById<RegularTextView>(R.id.text_get_code).isEnabled = true
                    } else {
                        findViewById<RegularTextView>(R.id.text_get_code).setBackgroundResource(R.drawable.btn_grey)
                        findViewById<RegularTextView>(R.id.text_get_code).isEnabled = false
                    }
                    findViewById<ImageView>(R.id.image_close).visibility = View.VISIBLE
                } else {
                    findViewById<ImageView>(R.id.image_close).visibility = View.GONE
                }
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // Checks run in order (number, code, agreement), and the first failure shows a toast and
        // stops.
        findViewById<MediumTextView>(R.id.btn_login).setOnClickListener {
            mobile = findViewById<MediumEditView>(R.id.edit_mobile).text.toString()
            yzm = findViewById<MediumEditView>(R.id.text_login_code).text.toString()
            if (mobile.isEmpty()) {
                showToastShort("请输入手机号")
                return@setOnClickListener
            }
            if (yzm.isEmpty()) {
                showToastShort("验证码不能为空")
                return@setOnClickListener
            }
            if (!is_check){
                showToastShort("请同意服务使用协议")
                return@setOnClickListener
            }
            sendLogin()
        }
    }

    private fun sendCode() {
        val json = JSONObject()
        // Posted with an empty token because no user is logged in yet; the reply arrives as
        // GET_CODE_CODE.
        json.put("mobile", mobile)
        json.put("event", event)
        HttpUtil.getInstance()
            .postJson(Config.GET_CODE_URL, json.toString(), Config.GET_CODE_CODE, "", handler)
        // Shown after posting and dismissed only when handler receives the reply.
        loadingDialog!!.show()
    }

    private fun sendLogin() {
        val json = JSONObject()
        json.put("mobile", mobile)
        json.put("captcha", yzm)
        json.put("type", 2)
        // Adds this device's JPush registration id to the login request.
        json.put("jpush_device_id", JPushInterface.getRegistrationID(this))
        HttpUtil.getInstance()
            .postJson(Config.CODE_LOGIN_URL, json.toString(), Config.CODE_LOGIN_CODE, "", handler)
        loadingDialog!!.show()
    }

    /**
     * Layout resource the base class inflates for this screen.
     */
    override fun setContentView(): Int {
        return R.layout.ui_login_code
    }

}
