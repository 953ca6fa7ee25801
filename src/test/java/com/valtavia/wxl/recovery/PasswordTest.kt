/*
 * Drives the forgotten-password and change-password screens against the test server and checks
 * that the new password then logs in. fillForm requests an SMS code, checks the countdown's first
 * tick, types the code and the new password twice, and waits for the reset toast. logIn then
 * submits the login form and reads the stored token from Share. Share's stored account and session
 * are the only state these tests share. The change test must therefore clear that session before
 * it logs in again. The last test checks each form's refusals in order and the end of the
 * countdown.
 */
package com.valtavia.wxl.recovery

import android.app.Activity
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
import org.robolectric.shadows.ShadowToast

/** Forgotten password and change password. */
class PasswordTest : AppTest() {

    /** Logs in through LoginActivity's form; true when the server gave a session. */
    private fun logIn(login: Activity, mobile: String, password: String): Boolean {
        // Clears earlier toasts so that the wait below ends only on a toast raised by this login's
        // reply.
        ShadowToast.reset()
        submitLogin(login, mobile, password)
        waitFor("login reply") { ShadowToast.shownToastCount() > 0 }
        // An empty token means the login was refused. The toast alone would not tell success from
        // failure.
        return Share.getToken(app) != ""
    }

    /** Requests the code, checks the countdown's first tick, and types code and new password. */
    private fun fillForm(page: Activity, mobile: String, password: String) {
        page.click(R.id.text_get_code)
        waitForToast("发送成功")
        // Advances the clock one second. The countdown starts from 60, so its first tick reads "59
        // S".
        idle(1)
        assertEquals("59 S", page.text(R.id.text_get_code))
        page.type(R.id.text_login_code, smsCode(mobile))
        page.type(R.id.edit_login_pwd, password)
        page.type(R.id.edit_login_again, password)
        page.click(R.id.btn_sure)
        // Waits for the server's reply. The assertion after it depends on the page finishing only
        // once the reset has succeeded.
        waitForToast("重置密码成功")
        assertTrue(page.isFinishing)
    }

    @Test
    fun aForgottenPasswordIsResetAndTheNewOneLogsIn() {
        val login = loginScreen()
        login.click(R.id.text_find_pwd)
        val find = next(login, FindPwdActivity::class.java)
        // This must run before fillForm. The code button stays disabled until the mobile field
        // holds a full number.
        find.type(R.id.edit_mobile, "13800000003")
        fillForm(find, "13800000003", "n3w-pass")
        assertTrue(logIn(login, "13800000003", "n3w-pass"))
    }

    @Test
    fun thePasswordIsChangedForTheStoredAccount() {
        val login = loginScreen()
        // Logging in stores the account that ChangePwdActivity prefills, as the mobile check below
        // shows.
        assertTrue(logIn(login, "13800000002", "123456"))
        val setting = start(SettingActivity::class.java)
        setting.click(R.id.relative_setting_change)
        val change = next(setting, ChangePwdActivity::class.java)
        assertEquals("13800000002", change.text(R.id.edit_mobile))
        fillForm(change, "13800000002", "chang3d")

        // Drops the stored session, so the next login must succeed with the changed password
        // alone.
        Share.clearUidOrToken(app)
        val again = start(LoginActivity::class.java)
        assertTrue(logIn(again, "13800000002", "chang3d"))
    }

    @Test
    fun theFormsRefuseEmptyOrMismatchedFieldsAndEndTheCountdown() {
        val find = start(FindPwdActivity::class.java)
        val button = find.findViewById<TextView>(R.id.text_get_code)
        // With an empty mobile field, the code button is disabled.
        assertFalse(button.isEnabled)
        // Ten digits still leave the code button disabled, while the eleven-digit number below
        // enables it.
        find.type(R.id.edit_mobile, "1380000000")
        assertFalse(button.isEnabled)
        find.type(R.id.edit_mobile, "13800000001")
        assertTrue(button.isEnabled)
        button.performClick()
        waitForToast("发送成功")
        // While the countdown runs, the button is not clickable, so no second code can be
        // requested.
        assertFalse(button.isClickable)
        // Sixty seconds end the countdown, and the button reads "重新发送" and is clickable again.
        idle(60)
        assertEquals("重新发送", button.text.toString())
        assertTrue(button.isClickable)

        // The checks run in a fixed order: a missing code first, then a password mismatch, then an
        // empty mobile field. Each later case fills the fields that the earlier ones refused.
        assertEquals("验证码不能为空", find.clickToast(R.id.btn_sure))
        find.type(R.id.text_login_code, smsCode("13800000001"))
        find.type(R.id.edit_login_pwd, "one")
        find.type(R.id.edit_login_again, "two")
        assertEquals("两次密码输入不一致", find.clickToast(R.id.btn_sure))
        find.type(R.id.edit_mobile, "")
        assertEquals("请输入手机号", find.clickToast(R.id.btn_sure))
        assertFalse(find.isFinishing)

        // ChangePwd: no stored account, no code; then the countdown ends and a mismatch is refused.
        assertFalse(start(ChangePwdActivity::class.java).findViewById<TextView>(R.id.text_get_code).isEnabled)
        // Stores an account, so this ChangePwdActivity has a number to send a code to.
        Share.saveAccount(app, "13800000001")
        val change = start(ChangePwdActivity::class.java)
        // The same "发送成功" toast was shown earlier, so it is cleared to make the wait below see
        // this request's toast.
        ShadowToast.reset()
        change.click(R.id.text_get_code)
        waitForToast("发送成功")
        idle(60)
        assertEquals("重新发送", change.text(R.id.text_get_code))
        assertTrue(change.findViewById<TextView>(R.id.text_get_code).isClickable)
        assertEquals("验证码不能为空", change.clickToast(R.id.btn_sure))
        // A mismatch is refused before the code is checked, so any code text is enough here.
        change.type(R.id.text_login_code, "1234")
        change.type(R.id.edit_login_pwd, "one")
        change.type(R.id.edit_login_again, "two")
        assertEquals("两次密码输入不一致", change.clickToast(R.id.btn_sure))
        assertFalse(change.isFinishing)
    }
}
