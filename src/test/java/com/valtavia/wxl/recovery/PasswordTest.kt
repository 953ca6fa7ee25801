package com.valtavia.wxl.recovery

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.ui.login.FindPwdActivity
import com.valtavia.wxl.recovery.ui.login.LoginActivity
import com.valtavia.wxl.recovery.ui.main.activity.ChangePwdActivity
import com.valtavia.wxl.recovery.ui.main.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** J3 (forgotten password) and J21 (change password). */
class PasswordTest : AppTest() {

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Logs in through LoginActivity's form; true when the server gave a session. */
    private fun logIn(login: Activity, mobile: String, password: String): Boolean {
        login.type(R.id.edit_mobile, mobile)
        login.type(R.id.edit_login_pwd, password)
        login.click(R.id.image_check)
        ShadowToast.reset()
        login.click(R.id.btn_login)
        waitFor("login reply") { ShadowToast.shownToastCount() > 0 }
        return Share.getToken(app) != ""
    }

    /** Requests the code, checks the countdown's first tick, and types code and new password. */
    private fun fillForm(page: Activity, mobile: String, password: String) {
        page.click(R.id.text_get_code)
        waitForToast("发送成功")
        idle(1)
        assertEquals("59 S", page.findViewById<TextView>(R.id.text_get_code).text.toString())
        page.type(R.id.text_login_code, smsCode(mobile))
        page.type(R.id.edit_login_pwd, password)
        page.type(R.id.edit_login_again, password)
        page.click(R.id.btn_sure)
        waitForToast("重置密码成功")
        assertTrue(page.isFinishing)
    }

    @Test
    fun aForgottenPasswordIsResetAndTheNewOneLogsIn() {
        Share.saveSigh(app, "1111")
        val login = start(LoginActivity::class.java)
        login.click(R.id.text_find_pwd)
        val find = next(login, FindPwdActivity::class.java)
        find.type(R.id.edit_mobile, "13800000003")
        fillForm(find, "13800000003", "n3w-pass")
        assertTrue(logIn(login, "13800000003", "n3w-pass"))
    }

    @Test
    fun thePasswordIsChangedForTheStoredAccount() {
        Share.saveSigh(app, "1111")
        val login = start(LoginActivity::class.java)
        assertTrue(logIn(login, "13800000002", "123456"))
        val setting = start(SettingActivity::class.java)
        setting.click(R.id.relative_setting_change)
        val change = next(setting, ChangePwdActivity::class.java)
        assertEquals("13800000002", change.findViewById<TextView>(R.id.edit_mobile).text.toString())
        fillForm(change, "13800000002", "chang3d")

        Share.clearUidOrToken(app)
        val again = start(LoginActivity::class.java)
        assertTrue(logIn(again, "13800000002", "chang3d"))
    }

    @Test
    fun theFormsRefuseEmptyOrMismatchedFieldsAndEndTheCountdown() {
        val find = start(FindPwdActivity::class.java)
        val button = find.findViewById<TextView>(R.id.text_get_code)
        assertFalse(button.isEnabled)
        find.type(R.id.edit_mobile, "1380000000")
        assertFalse(button.isEnabled)
        find.type(R.id.edit_mobile, "13800000001")
        assertTrue(button.isEnabled)
        button.performClick()
        waitForToast("发送成功")
        assertFalse(button.isClickable)
        idle(60)
        assertEquals("重新发送", button.text.toString())
        assertTrue(button.isClickable)

        find.click(R.id.btn_sure)
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast())
        find.type(R.id.text_login_code, smsCode("13800000001"))
        find.type(R.id.edit_login_pwd, "one")
        find.type(R.id.edit_login_again, "two")
        find.click(R.id.btn_sure)
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast())
        find.type(R.id.edit_mobile, "")
        find.click(R.id.btn_sure)
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        assertFalse(find.isFinishing)

        // ChangePwd: no stored account, no code; then the countdown ends and a mismatch is refused.
        assertFalse(start(ChangePwdActivity::class.java).findViewById<TextView>(R.id.text_get_code).isEnabled)
        Share.saveAccount(app, "13800000001")
        val change = start(ChangePwdActivity::class.java)
        ShadowToast.reset()
        change.click(R.id.text_get_code)
        waitForToast("发送成功")
        idle(60)
        assertEquals("重新发送", change.findViewById<TextView>(R.id.text_get_code).text.toString())
        assertTrue(change.findViewById<TextView>(R.id.text_get_code).isClickable)
        change.click(R.id.btn_sure)
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast())
        change.type(R.id.text_login_code, "1234")
        change.type(R.id.edit_login_pwd, "one")
        change.type(R.id.edit_login_again, "two")
        change.click(R.id.btn_sure)
        assertEquals("两次密码输入不一致", ShadowToast.getTextOfLatestToast())
        assertFalse(change.isFinishing)
    }
}
