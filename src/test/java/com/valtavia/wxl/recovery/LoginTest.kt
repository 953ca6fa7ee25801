/*
 * Exercises LoginActivity's password login against the test server through AppTest helpers such as
 * loginScreen, type, click and clickToast. A successful login stores the token, uid and account in
 * Share, starts MainActivity and finishes the login screen. Each refused attempt shows a toast and
 * leaves the token empty. A cancelled agreement or a stored token ends the screen before any login
 * takes place.
 */
package com.valtavia.wxl.recovery

import android.widget.TextView
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Password login on the launcher activity. */
class LoginTest : AppTest() {

    @Test
    fun goodCredentialsStoreTheSessionAndOpenMain() {
        // A saved account fills the mobile field in advance.
        Share.saveAccount(app, "13800000001")
        val login = loginScreen()
        assertEquals("13800000001", login.text(R.id.edit_mobile))

        login.type(R.id.edit_login_pwd, "123456")
        login.click(R.id.image_check)
        login.click(R.id.btn_login)
        // The token is written only after the server replies, so the test polls until it is no
        // longer empty.
        waitFor("session") { Share.getToken(app) != "" }
        assertEquals(1, Share.getUid(app))
        assertEquals("13800000001", Share.getAccount(app))
        assertEquals(MainActivity::class.java.name, started(login))
        assertTrue(login.isFinishing)
    }

    @Test
    fun missingFieldsUntickedAgreementAndWrongPasswordKeepTheUserOut() {
        val login = loginScreen()
        // Validation runs in order: mobile, then password, then agreement. Each step below fills
        // in one more field, so the next check is reached.
        assertEquals("请输入手机号", login.clickToast(R.id.btn_login))
        login.type(R.id.edit_mobile, "13800000001")
        assertEquals("密码不能为空", login.clickToast(R.id.btn_login))
        login.type(R.id.edit_login_pwd, "wrong")
        assertEquals("请同意服务使用协议", login.clickToast(R.id.btn_login))
        login.click(R.id.image_check)
        login.click(R.id.image_check) // ticked, then unticked again
        // Resetting the toasts means the toast asserted next must come from this click, not from
        // the identical toast above.
        ShadowToast.reset()
        assertEquals("请同意服务使用协议", login.clickToast(R.id.btn_login))

        login.click(R.id.image_check)
        login.click(R.id.btn_login)
        // The wrong password passes every local check and is refused only by the server.
        waitForToast("账号或密码错误")
        assertEquals("", Share.getToken(app))
        assertNull(started(login))
        assertFalse(login.isFinishing)
    }

    @Test
    fun cancellingTheAgreementClosesAndAStoredTokenSkipsLogin() {
        // With no sign stored, the agreement dialog appears as soon as the activity starts.
        val first = start(LoginActivity::class.java)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_cancel).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(first.isFinishing)
        assertEquals("", Share.getSign(app))

        // With a token already stored, the login screen forwards straight to MainActivity.
        Share.saveToken(app, "stored")
        val again = loginScreen()
        assertEquals(MainActivity::class.java.name, started(again))
        assertTrue(again.isFinishing)
    }
}
