/*
 * Drives LoginCodeActivity against the seeded backend: a login with the SMS code the server
 * printed, including the resend countdown, and the checks on mobile length, empty fields, the
 * agreement and a wrong code.
 */
package com.valtavia.wxl.recovery

import android.widget.TextView
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.ui.login.LoginCodeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Login with an SMS code. */
class CodeLoginTest : AppTest() {

    @Test
    fun theCodeTheServerSentLogsIn() {
        val login = loginScreen()
        login.click(R.id.text_change_code)
        // Tapping text_change_code finishes LoginActivity, so next can read the LoginCodeActivity
        // it started.
        assertTrue(login.isFinishing)
        val code = next(login, LoginCodeActivity::class.java)

        code.type(R.id.edit_mobile, "13800000001")
        code.click(R.id.text_get_code)
        waitForToast("发送成功")
        val button = code.findViewById<TextView>(R.id.text_get_code)
        assertFalse(button.isClickable)
        // idle moves the main looper's clock forward: one second in, the label reads 59 S, and
        // after sixty in all the countdown ends and the button takes taps again.
        idle(1)
        assertEquals("59 S", button.text.toString())
        idle(59)
        assertEquals("重新发送", button.text.toString())
        assertTrue(button.isClickable)

        code.type(R.id.text_login_code, smsCode("13800000001"))
        code.click(R.id.image_check)
        code.click(R.id.btn_login)
        // The reply comes back on HttpUtil's threads, so the test waits until a token is stored.
        waitFor("session") { Share.getToken(app) != "" }
        assertEquals(1, Share.getUid(app))
        assertEquals("13800000001", Share.getAccount(app))
        assertEquals(MainActivity::class.java.name, started(code))
    }

    @Test
    fun getCodeNeedsElevenDigitsAndLoginNeedsAllFieldsAndTheRightCode() {
        val code = start(LoginCodeActivity::class.java)
        val button = code.findViewById<TextView>(R.id.text_get_code)
        assertFalse(button.isEnabled)
        code.type(R.id.edit_mobile, "1380000000")
        assertFalse(button.isEnabled)
        code.type(R.id.edit_mobile, "13800000001")
        assertTrue(button.isEnabled)
        code.type(R.id.edit_mobile, "138000000011")
        assertFalse(button.isEnabled)
        Share.saveAccount(app, "13800000001")
        // A saved 11-digit account makes a fresh screen start with the button enabled.
        assertTrue(start(LoginCodeActivity::class.java).findViewById<TextView>(R.id.text_get_code).isEnabled)

        code.type(R.id.edit_mobile, "")
        assertEquals("请输入手机号", code.clickToast(R.id.btn_login))
        code.type(R.id.edit_mobile, "13800000001")
        assertEquals("验证码不能为空", code.clickToast(R.id.btn_login))
        code.type(R.id.text_login_code, "0000")
        // The toasts come in this order: mobile, code, then agreement; only after the tick does a
        // request reach the server.
        assertEquals("请同意服务使用协议", code.clickToast(R.id.btn_login))
        code.click(R.id.image_check)
        code.click(R.id.btn_login)
        waitForToast("验证码不正确")
        assertEquals("", Share.getToken(app))
        assertNull(shadowOf(code).nextStartedActivity)
    }
}
