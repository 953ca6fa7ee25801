/*
 * Drives MainActivity's four bottom tabs, the home page's figures and links, the double back-press
 * exit, and map navigation, against the seeded test server. shown() is the shared sync point: it
 * waits until no page's loading dialog is showing, runs the main looper briefly, and returns the
 * single resumed page. Assertions therefore run on the visible tab after its request has been
 * answered. The navigation tests install bare packages in the shadow package manager to choose
 * which map intent the app builds.
 */
package com.valtavia.wxl.recovery

import android.content.Intent
import android.net.Uri
import android.content.pm.PackageInfo
import android.os.Process
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valtavia.wxl.recovery.base.ProV4Fragment
import com.valtavia.wxl.recovery.ui.main.DeliveryFragment
import com.valtavia.wxl.recovery.ui.main.ListFragment
import com.valtavia.wxl.recovery.ui.main.MainFragment
import com.valtavia.wxl.recovery.ui.main.RankFragment
import com.valtavia.wxl.recovery.ui.main.activity.AddOrderActivity
import com.valtavia.wxl.recovery.ui.main.activity.NotArrivedActivity
import com.valtavia.wxl.recovery.ui.main.activity.QuotaDetailActivity
import com.valtavia.wxl.recovery.ui.main.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** A phone's screen: Robolectric's default one (320x470 dp) leaves the home page's list no room. */
@Config(qualifiers = "w411dp-h891dp")
class MainScreenTest : AppTest() {

    /** The page that shows (the only resumed one), once every page's request has been answered. */
    private fun shown(main: MainActivity): ProV4Fragment {
        val pages = main.supportFragmentManager.fragments.filterIsInstance<ProV4Fragment>()
        // A showing loading dialog means that page's request is still waiting for its reply.
        waitFor("replies") { pages.none { it.loadingDialog.isShowing } }
        // The short idle lets work posted after the replies run before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // single() fails if no page or more than one page is resumed, which catches a tab switch
        // that did not happen.
        return pages.single { it.isResumed }
    }

    @Test
    fun loginOpensHomeAndEachTabShowsItsPage() {
        val main = logInToMain()
        assertTrue(shown(main) is MainFragment)
        // The last pair returns to home, so switching back to the first tab is covered too.
        for ((tab, page) in listOf(R.id.bottom_list to ListFragment::class, R.id.bottom_rank to RankFragment::class,
                R.id.bottom_delivery to DeliveryFragment::class, R.id.bottom_main to MainFragment::class)) {
            main.findViewById<RadioButton>(tab).performClick()
            assertEquals(page, shown(main)::class)
        }

        // The "position" extra of 1 opens the orders tab directly and checks its radio button.
        val orders = start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("position", 1))
        assertTrue(shown(orders) is ListFragment)
        assertTrue(orders.findViewById<RadioButton>(R.id.bottom_list).isChecked)
    }

    @Test
    fun backOnceWarnsAndASecondPressWithinTwoSecondsExits() {
        login()
        val main = start(MainActivity::class.java)
        shown(main)
        val back = { main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        back()
        assertEquals("再按一次退出回收员", ShadowToast.getTextOfLatestToast())
        // Waiting just over 2000 ms makes the next press count as a first press again. It only
        // warns, which is why two toasts are shown.
        Thread.sleep(2001)
        back()
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(main.isFinishing)
        // This third press comes within two seconds of the second, so it finishes the activity and
        // kills the process.
        back()
        assertTrue(main.isFinishing)
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    @Test
    fun homeShowsTheServerFiguresAndItsLinksOpenTheirPages() {
        login()
        val main = start(MainActivity::class.java)
        val home = shown(main).requireView()
        fun text(id: Int) = home.findViewById<TextView>(id).text.toString()
        // The seeded figures are the amount, 11 orders pending pickup, 2 awaiting delivery and 2
        // messages.
        assertEquals(listOf("5000.00", "11", "2", "2"),
                listOf(text(R.id.text_money), text(R.id.text_daihuishou), text(R.id.text_daijiaohuo), text(R.id.text_message)))
        val rows = home.findViewById<RecyclerView>(R.id.recycler_feedback)
        // All 11 pending orders are shown on home. Row 1 is order RC20240001.
        assertEquals(11, rows.adapter!!.itemCount)
        assertTrue(texts(rows.getChildAt(1)).contains("单号：RC20240001"))

        rows.getChildAt(1).performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(NotArrivedActivity::class.java.name, detail.component!!.className)
        // The detail screen gets the order id "1" in the extra named order_number, not the number
        // shown on the row.
        assertEquals("1", detail.getStringExtra("order_number"))
        for ((link, screen) in listOf(R.id.image_setting to SettingActivity::class, R.id.text_quota_detail to QuotaDetailActivity::class,
                R.id.text_post_order to AddOrderActivity::class)) {
            home.findViewById<View>(link).performClick()
            assertEquals(screen.java.name, started(main))
        }
        // Each shortcut switches tab, so the loop selects home again before every tap. Only
        // linear_daijiaohuo leads to the delivery tab.
        for ((shortcut, tab) in listOf(R.id.text_more to R.id.bottom_list, R.id.linear_message to R.id.bottom_list,
                R.id.linear_daihuishou to R.id.bottom_list, R.id.linear_daijiaohuo to R.id.bottom_delivery)) {
            main.findViewById<RadioButton>(R.id.bottom_main).performClick()
            assertTrue(shown(main) is MainFragment)
            home.findViewById<View>(shortcut).performClick()
            assertEquals(if (tab == R.id.bottom_list) ListFragment::class else DeliveryFragment::class, shown(main)::class)
            assertTrue(main.findViewById<RadioButton>(tab).isChecked)
        }
    }

    @Test
    fun homeWithoutPendingOrdersShowsTheNoDataPanel() {
        // This collector has no pending orders, so the empty-state branch is taken.
        login("13800000003", "abc123")
        val home = shown(start(MainActivity::class.java)).requireView()
        assertEquals("0", home.findViewById<TextView>(R.id.text_daihuishou).text.toString())
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.linear_no_data).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.recycler_feedback).visibility)
        assertEquals(View.GONE, home.findViewById<View>(R.id.text_more).visibility)
    }

    /**
     * The address of order 1, used to build the expected map URIs.
     */
    private val address = "杭州市西湖区文三路100号3幢201室"

    /**
     * Installing a package with just a name is enough for the shadow package manager to list it as
     * installed.
     */
    private fun install(name: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = name })

    /** Taps 导航 on the second pending row (order 1) of the home page or the orders tab. */
    private fun navigate(main: MainActivity, tab: Int): Intent? {
        main.findViewById<RadioButton>(tab).performClick()
        // Row 1 is order 1 on both the home page and the orders tab.
        shown(main).requireView().findViewById<RecyclerView>(R.id.recycler_feedback).getChildAt(1)
                .findViewById<View>(R.id.text_daohang).performClick()
        // A null result means the tap started no activity.
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun navigationOpensBaiduMapAtTheOrdersAddress() {
        // With both map apps installed, the Baidu map intent is the one chosen.
        install("com.autonavi.minimap")
        install("com.baidu.BaiduMap")
        login()
        val main = start(MainActivity::class.java)
        for (tab in listOf(R.id.bottom_main, R.id.bottom_list)) {
            // The destination is the URI-encoded address, and src carries the app's package name.
            assertEquals("baidumap://map/direction?destination=${Uri.encode(address)}&mode=driving&src=${app.packageName}",
                    navigate(main, tab)!!.data.toString())
        }
    }

    @Test
    fun navigationFallsBackToAmapThenToTheInstallHint() {
        login()
        val main = start(MainActivity::class.java)
        for (tab in listOf(R.id.bottom_main, R.id.bottom_list)) {
            // The toasts are reset on each pass, so the toast checked comes from this tab's tap.
            ShadowToast.reset()
            assertNull(navigate(main, tab))
            assertTrue(ShadowToast.showedToast("请安装第三方地图方可导航"))
        }
        // With only the Amap package installed, the intent targets that package explicitly and
        // opens a route plan.
        install("com.autonavi.minimap")
        for (tab in listOf(R.id.bottom_main, R.id.bottom_list)) {
            val route = navigate(main, tab)!!
            assertEquals(listOf(Intent.ACTION_VIEW, "com.autonavi.minimap", "amapuri://route/plan/?sname=我的位置&dname=${Uri.encode(address)}&dev=0&t=0"),
                    listOf(route.action, route.`package`, route.data.toString()))
        }
    }
}
