package com.valtavia.wxl.recovery

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J1: password login on the launcher activity. */
class LoginTest : AppTest() {

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test
    fun goodCredentialsStoreTheSessionAndOpenMain() {
        Share.saveSigh(app, "1111")
        Share.saveAccount(app, "13800000001")
        val login = start(LoginActivity::class.java)
        assertEquals("13800000001", login.findViewById<EditText>(R.id.edit_mobile).text.toString())

        login.type(R.id.edit_login_pwd, "123456")
        login.click(R.id.image_check)
        login.click(R.id.btn_login)
        waitFor("session") { Share.getToken(app) != "" }
        assertEquals(1, Share.getUid(app))
        assertEquals("13800000001", Share.getAccount(app))
        assertEquals(MainActivity::class.java.name, started(login))
        assertTrue(login.isFinishing)
    }

    @Test
    fun missingFieldsUntickedAgreementAndWrongPasswordKeepTheUserOut() {
        Share.saveSigh(app, "1111")
        val login = start(LoginActivity::class.java)
        login.click(R.id.btn_login)
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        login.type(R.id.edit_mobile, "13800000001")
        login.click(R.id.btn_login)
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast())
        login.type(R.id.edit_login_pwd, "wrong")
        login.click(R.id.btn_login)
        assertEquals("请同意服务使用协议", ShadowToast.getTextOfLatestToast())
        login.click(R.id.image_check)
        login.click(R.id.image_check) // ticked, then unticked again
        ShadowToast.reset()
        login.click(R.id.btn_login)
        assertEquals("请同意服务使用协议", ShadowToast.getTextOfLatestToast())

        login.click(R.id.image_check)
        login.click(R.id.btn_login)
        waitForToast("账号或密码错误")
        assertEquals("", Share.getToken(app))
        assertNull(started(login))
        assertFalse(login.isFinishing)
    }

    @Test
    fun cancellingTheAgreementClosesAndAStoredTokenSkipsLogin() {
        val first = start(LoginActivity::class.java)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_cancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(first.isFinishing)
        assertEquals("", Share.getSign(app))

        Share.saveSigh(app, "1111")
        Share.saveToken(app, "stored")
        val again = start(LoginActivity::class.java)
        assertEquals(MainActivity::class.java.name, started(again))
        assertTrue(again.isFinishing)
    }
}
