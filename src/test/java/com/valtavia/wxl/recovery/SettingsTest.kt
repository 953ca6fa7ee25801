/*
 * Logs a collector in and checks the settings screen and the pages it opens: avatar change,
 * logout, quota balance and log, quota detail tabs with paging, and score. settings() reaches
 * SettingActivity through the home page. The quota detail tests read row prices through prices()
 * and switch tabs through tab(). QuotaDetailActivity asks twice on first show, so the tests call
 * settle() before switching tabs. That keeps a late first reply from overwriting the tab's rows.
 */
package com.valtavia.wxl.recovery

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.ui.login.LoginActivity
import com.valtavia.wxl.recovery.ui.login.WebViewActivity
import com.valtavia.wxl.recovery.ui.main.activity.ChangePwdActivity
import com.valtavia.wxl.recovery.ui.main.activity.QuotaActivity
import com.valtavia.wxl.recovery.ui.main.activity.QuotaDetailActivity
import com.valtavia.wxl.recovery.ui.main.activity.ScoreActivity
import com.valtavia.wxl.recovery.ui.main.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Settings, quota, quota detail and score. */
@Config(qualifiers = "h1500dp")
class SettingsTest : AppTest() {

    /** Logs in through LoginActivity and opens SettingActivity from the home page's settings icon. */
    private fun settings(mobile: String = "13800000001", password: String = "123456"): SettingActivity {
        val main = logInToMain(mobile, password)
        main.click(R.id.image_setting)
        return next(main, SettingActivity::class.java)
    }

    private fun prices(a: Activity) = views<TextView>(a.findViewById(R.id.recycler_feedback), R.id.text_quota_price)

    private fun tab(a: Activity, i: Int) = a.findViewById<TabLayout>(R.id.order_tab_layout).getTabAt(i)!!.view.performClick()

    @Test
    fun avatarComesFromTheServerAndAPickedPhotoReplacesIt() {
        val setting = settings()
        // recovery.ip is the test server's base URL, the one that image URLs are built from.
        val base = System.getProperty("recovery.ip")
        // Account 13800000001 starts with avatar1.png.
        waitFor("avatar") { imageUrl(setting.findViewById(R.id.image_head)) == "$base/uploads/avatar1.png" }

        // the permission dialogs dismissed: the system answers with no results
        setting.click(R.id.image_head)
        for (button in listOf("拍照", "相册")) {
            find(shadowOf(app).latestPopupWindow.contentView, button)!!.performClick()
            // Empty permission and result arrays stand for a dismissed system dialog.
            setting.onRequestPermissionsResult(shadowOf(setting).lastRequestedPermission.requestCode, arrayOf(), IntArray(0))
        }
        // Neither button starts a PictureSelector screen without the permissions.
        assertTrue(generateSequence { shadowOf(setting).nextStartedActivityForResult }.none { it.intent.component?.className?.startsWith("com.luck") == true })

        // With storage granted, the album button starts the picker directly.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        setting.click(R.id.image_head)
        find(shadowOf(app).latestPopupWindow.contentView, "相册")!!.performClick()
        val pick = shadowOf(setting).nextStartedActivityForResult
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, picked(1))
        waitForToast("头像修改成功")
        val url = imageUrl(setting.findViewById(R.id.image_head)).toString()
        // The uploaded avatar gets a new file name under uploads, so only its form can be checked.
        assertTrue(url, url.matches(Regex("$base/uploads/\\w+\\.png")))

        val again = start(SettingActivity::class.java)
        // A new settings page loads the same avatar back from the server.
        waitFor("the new avatar on the next visit") { imageUrl(again.findViewById(R.id.image_head)) == url }
    }

    @Test
    fun rowsOpenTheirPagesAndLogoutEndsTheSession() {
        val setting = settings()
        val rows = listOf(R.id.relative_setting_quota, R.id.relative_setting_change, R.id.relative_setting_score,
            R.id.relative_xieyi1, R.id.relative_xieyi)
        val opened = rows.map { id ->
            setting.click(id)
            // Each row tap records the class started and its type extra. Only the two
            // WebViewActivity rows carry a type.
            shadowOf(setting).nextStartedActivity.let { it.component!!.className + " " + it.getStringExtra("type") }
        }
        assertEquals(listOf(QuotaActivity::class.java.name + " null", ChangePwdActivity::class.java.name + " null",
            ScoreActivity::class.java.name + " null", WebViewActivity::class.java.name + " 16",
            WebViewActivity::class.java.name + " 24"), opened)

        setting.click(R.id.btn_login_out)
        assertTrue(setting.isFinishing)
        val login = next(setting, LoginActivity::class.java)
        // Logging out clears both token and uid before login is shown.
        assertEquals("", Share.getToken(app))
        assertEquals(0, Share.getUid(app))
        assertFalse(login.isFinishing)
        // The login page stays open and starts nothing, so the cleared session does not send it
        // forward.
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun quotaShowsTheBalanceAndItsLogSignedAndColoured() {
        val setting = settings()
        setting.click(R.id.relative_setting_quota)
        val quota = next(setting, QuotaActivity::class.java)
        waitFor("balance") { quota.findViewById<TextView>(R.id.text_lave_money).text == "￥5000.00" }
        quota.click(R.id.btn_see_detail)
        val detail = next(quota, QuotaDetailActivity::class.java)
        waitFor("log rows") { prices(detail).size == 10 }
        val rv = detail.findViewById<RecyclerView>(R.id.recycler_feedback)
        assertEquals("回收订单RC20240013", rv.getChildAt(0).findViewById<TextView>(R.id.text_name).text)
        // Spending rows show "- " and recharges show "+ ", with two decimals.
        assertEquals(listOf("- 79.20", "- 42.60", "- 24.00", "+ 500.00"), prices(detail).take(4).map { it.text.toString() })
        // Spends are grey (#999999) and recharges green (#00B68B).
        assertEquals(listOf("#999999", "#999999", "#999999", "#00B68B").map(Color::parseColor), prices(detail).take(4).map { it.currentTextColor })
    }

    /** QuotaDetailActivity asks twice on its first show (initTabLayout and onResume): let the second reply land. */
    private fun settle() {
        Thread.sleep(500)
        idle(0)
    }

    @Test
    fun quotaDetailTabsAskForTheirTypeAndPage() {
        settings()
        // The controller is kept so that the screen can be paused and resumed at the end.
        val screen = Robolectric.buildActivity(QuotaDetailActivity::class.java).setup()
        val detail = screen.get()
        waitFor("all") { prices(detail).size == 10 }
        settle()
        tab(detail, 1)
        // The second tab lists only spends, nine of the ten rows.
        waitFor("used") { prices(detail).size == 9 }
        assertTrue(prices(detail).all { it.text.startsWith("- ") })
        tab(detail, 2)
        waitFor("recharged") { prices(detail).size == 3 }
        // The third tab lists only recharges, three rows, all plus and green.
        assertTrue(prices(detail).all { it.text.startsWith("+ ") && it.currentTextColor == Color.parseColor("#00B68B") })
        tab(detail, 0)
        waitFor("all again") { prices(detail).size == 10 }
        // Dragging up loads page 2 and appends its two rows to the ten shown.
        drag(detail.findViewById(R.id.refreshLayout), -3000f)
        waitFor("page 2 appended") { prices(detail).size == 12 }
        assertEquals("+ 3000.00", prices(detail).last().text)
        // Dragging down reloads page 1 and replaces the twelve rows with ten.
        drag(detail.findViewById(R.id.refreshLayout), 3000f)
        waitFor("page 1 again") { prices(detail).size == 10 }
        drag(detail.findViewById(R.id.refreshLayout), -3000f)
        waitFor("page 2 again") { prices(detail).size == 12 }
        // leaving the screen and coming back starts over from page 1
        screen.pause().resume()
        waitFor("page 1 on return") { prices(detail).size == 10 }
    }

    @Test
    fun quotaDetailShowsNoDataWhenEmptyOrRefused() {
        // Collector 2's log has one recharge and no spends.
        settings("13800000002")
        val detail = start(QuotaDetailActivity::class.java)
        val noData = detail.findViewById<View>(R.id.linear_no_data)
        waitFor("the one recharge") { prices(detail).map { it.text } == listOf("+ 3200.00") }
        settle()
        tab(detail, 1)
        // An empty list hides the recycler and shows linear_no_data.
        waitFor("no data") { noData.visibility == View.VISIBLE }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.recycler_feedback).visibility)
        tab(detail, 2)
        waitFor("data") { noData.visibility == View.GONE }

        // Without a session, the refresh below gets a refused reply, which also shows
        // linear_no_data.
        Share.clearUidOrToken(app)
        drag(detail.findViewById(R.id.refreshLayout), 600f)
        waitFor("no data on a refused reply") { noData.visibility == View.VISIBLE }
    }

    @Test
    fun scoreShowsTheCollectorsRating() {
        val setting = settings()
        setting.click(R.id.relative_setting_score)
        val score = next(setting, ScoreActivity::class.java)
        waitFor("score") { score.findViewById<TextView>(R.id.text_score).text == "4.8" }
        assertEquals("张师傅", score.findViewById<TextView>(R.id.text_username).text)
        assertEquals("36条评价", score.findViewById<TextView>(R.id.text_count).text)
        val stars = score.findViewById<ViewGroup>(R.id.rb)
        // A 4.8 rating colours four of the five stars #FEC547.
        assertEquals(4, (0 until 5).count { (stars.getChildAt(it) as TextView).currentTextColor == Color.parseColor("#FEC547") })
        assertEquals("${System.getProperty("recovery.ip")}/uploads/avatar1.png", imageUrl(score.findViewById(R.id.image_head)))
    }
}
