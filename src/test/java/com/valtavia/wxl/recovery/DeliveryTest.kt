/*
 * Drives the rank (page 2) and delivery (page 3) tabs of MainActivity under Robolectric. The app
 * talks to a local BackendServer seeded from stubs/backend/seed.json, and the tests use helpers
 * inherited from AppTest. Each test opens a page through page() or logInToMain(), switches the
 * NoScrollViewPager, then waits for the RecyclerView to fill before asserting on its rows. Tests
 * that need more data call reseed() before opening the screen, because reseed() swaps the shared
 * server field for a new server. Paging is driven by drag() on refreshLayout: a negative offset
 * pulls up to append the next page, and a positive one pulls down to reload page one.
 */
package com.valtavia.wxl.recovery

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valtavia.wxl.recovery.base.ProV4Fragment
import com.valtavia.wxl.recovery.ui.main.RankFragment
import com.valtavia.wxl.recovery.ui.main.activity.SettingActivity
import com.valtavia.wxl.recovery.weight.NoScrollViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.LocalDate

/** The rank (page 2) and delivery (page 3) tabs of MainActivity. */
@Config(qualifiers = "h1500dp")
class DeliveryTest : AppTest() {

    /** Logs collector 1 in through LoginActivity, opens the given page of MainActivity, returns its view. */
    private fun page(index: Int): View {
        val main = logInToMain()
        main.findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = index
        // Running the main looper lets the page switch take effect, so the new page can be resumed
        // before the lookup below runs.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Several ProV4Fragment pages can be attached at once, so the page is picked as the
        // resumed one rather than by its position.
        return main.supportFragmentManager.fragments.first { it is ProV4Fragment && it.isResumed }.requireView()
    }

    /** Restarts the server on its port with the seed changed by edit. */
    private fun reseed(edit: (JsonObject) -> Unit) {
        // The seed is read from disk on every call, so edit changes only this parsed copy and
        // never the shared file.
        val seed = JsonParser.parseString(File("stubs/backend/seed.json").readText()).asJsonObject
        edit(seed)
        val file = File.createTempFile("seed", ".json").apply { deleteOnExit(); writeText(seed.toString()) }
        // The new server reuses the old one's port, so the old one is stopped first to free that
        // port.
        server.stop()
        server = BackendServer(server.port, file.path).apply { start() }
    }

    @Test
    fun rankShowsCollectorsByWeightFirstThreeColoured() {
        val rv = page(2).findViewById<RecyclerView>(R.id.recycler_feedback)
        // Five rows means all five seeded collectors have arrived. Row 0 is the leader.
        waitFor("rank rows") { rv.childCount == 5 }
        // The first row holds the "NO." header, rank 1, a name and the month's weight, so the
        // heaviest collector comes first.
        assertEquals(listOf("NO.", "1", "李师傅", "本月回收重量：200kg"), texts(rv.getChildAt(0)))
        assertEquals(listOf("张师傅", "王师傅", "赵师傅", "陈师傅"), views<TextView>(rv, R.id.text_name).drop(1).map { it.text })
        // Ranks 1 to 3 each get their own colour, and every rank from 4 on shares one grey.
        assertEquals(listOf("#FEC547", "#00B68B", "#ED866F", "#999999", "#999999").map(Color::parseColor),
            views<TextView>(rv, R.id.text_rank).map { it.currentTextColor })
        // Only the first row shows the image_jiang badge.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE, View.GONE, View.GONE), views<View>(rv, R.id.image_jiang).map { it.visibility })
    }

    @Test
    fun rankComesBackWhenItsViewIsBuiltAgain() {
        val main = logInToMain()
        main.findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = 2
        val rank = main.supportFragmentManager.fragments.first { it is RankFragment }
        waitFor("rank rows") { rank.requireView().findViewById<RecyclerView>(R.id.recycler_feedback).childCount == 5 }
        // Detaching and then attaching destroys the fragment's view and builds it again while the
        // fragment object stays. The wait below checks that the new view loads its rows again
        // instead of staying empty.
        main.supportFragmentManager.beginTransaction().detach(rank).commitNow()
        main.supportFragmentManager.beginTransaction().attach(rank).commitNow()
        // The safe calls keep the wait polling until a view exists again.
        waitFor("rank rows again") { rank.view?.findViewById<RecyclerView>(R.id.recycler_feedback)?.childCount == 5 }
    }

    @Test
    fun rankLoadsTenAPageAndRefreshStartsOver() {
        // Adding collectors 6 to 12 (seven of them) to the five seeded ones gives 12. That is a
        // full page of 10, then a second page of 2.
        reseed { seed ->
            for (i in 6..12) seed.getAsJsonArray("collectors").add(
                JsonParser.parseString("""{"id":$i,"mobile":"139000000$i","nickname":"师傅$i","avatar":""}"""))
        }
        val rank = page(2)
        val rv = rank.findViewById<RecyclerView>(R.id.recycler_feedback)
        waitFor("page 1") { rv.adapter!!.itemCount == 10 }
        // A negative drag pulls the list up to load the next page.
        drag(rank.findViewById(R.id.refreshLayout), -600f)
        waitFor("page 2 appended") { rv.adapter!!.itemCount == 12 }
        assertEquals("师傅12", views<TextView>(rv, R.id.text_name).last().text)
        // Pulling down reloads page one. The count dropping back to 10 shows the rows were
        // replaced, not appended.
        drag(rank.findViewById(R.id.refreshLayout), 600f)
        waitFor("page 1 again") { rv.adapter!!.itemCount == 10 }
    }

    @Test
    fun deliveryHandsOverStockAndConfirmsTheWeighedRecord() {
        val delivery = page(3)
        val rv = delivery.findViewById<RecyclerView>(R.id.recycler_success)
        // Three rows are the three seeded deliveries, one for each status shown below.
        waitFor("records") { rv.childCount == 3 }
        // linear_you lists the stock in hand as item and weight pairs, followed by the hand-over
        // button.
        assertEquals(listOf("黄纸板", "25.5kg", "塑料瓶", "8kg", "废铁", "40kg", "铝罐", "3.2kg", "交货"),
            texts(delivery.findViewById(R.id.linear_you)))
        assertEquals(listOf("入库中", "待确认", "已完成"), views<TextView>(rv, R.id.text_type).map { it.text })
        // only the record awaiting the collector (manager_status 2) offers the confirm button
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), views<View>(rv, R.id.linear_sure).map { it.visibility })
        // For the record awaiting confirmation, flex_second shows each item with its delivered
        // weight and the weighed amount.
        assertEquals(listOf("黄纸板", "60kg", "实收58.5kg", "废铁", "35kg", "实收35kg"), texts(rv.getChildAt(1).findViewById(R.id.flex_second)))

        // After the confirm toast, the same row switches to the finished status in place and hides
        // its button.
        rv.getChildAt(1).findViewById<View>(R.id.text_syre).performClick()
        waitForToast("确认成功")
        assertEquals("已完成", rv.getChildAt(1).findViewById<TextView>(R.id.text_type).text)
        assertEquals(View.GONE, rv.getChildAt(1).findViewById<View>(R.id.linear_sure).visibility)

        // Handing over the stock creates a new record and swaps the stock panel for the
        // empty-stock panel.
        delivery.findViewById<View>(R.id.text_jiao).performClick()
        waitFor("the new record") { rv.childCount == 4 }
        assertEquals(View.VISIBLE, delivery.findViewById<View>(R.id.linear_no_jiao).visibility)
        assertEquals(View.GONE, delivery.findViewById<View>(R.id.linear_you).visibility)
        // The new record heads the list with the first status, and the record confirmed above now
        // reads as finished.
        assertEquals(listOf("待入库", "入库中", "已完成", "已完成"), views<TextView>(rv, R.id.text_type).map { it.text })

        delivery.findViewById<View>(R.id.image_setting).performClick()
        // The settings icon on this page opens SettingActivity.
        next(delivery.context as Activity, SettingActivity::class.java)
    }

    @Test
    fun deliveryRecordsPageAndFilterByDate() {
        // Eight extra deliveries (ids 8 to 15) plus the three seeded ones make 11. That is 10 on
        // page one and 1 on page two.
        reseed { seed ->
            for (i in 8..15) seed.getAsJsonArray("deliveries").add(JsonParser.parseString(
                """{"id":$i,"collector_id":1,"pushdate":"today-3 10:00:00","manager_status":3,"details":[{"item_id":11,"weight":"$i","push_weight":"$i"}]}"""))
        }
        val delivery = page(3)
        val rv = delivery.findViewById<RecyclerView>(R.id.recycler_success)
        waitFor("page 1") { rv.adapter!!.itemCount == 10 }
        drag(delivery.findViewById(R.id.refreshLayout), -3000f)
        waitFor("page 2 appended") { rv.adapter!!.itemCount == 11 }
        drag(delivery.findViewById(R.id.refreshLayout), 3000f)
        waitFor("page 1 again") { rv.adapter!!.itemCount == 10 }

        delivery.findViewById<View>(R.id.text_all).performClick()
        val pop = shadowOf(app).latestPopupWindow.contentView
        // The calendar cell whose text is today's day number is tapped below, first as the start
        // day.
        val today = find(pop.findViewById(R.id.calendarView), LocalDate.now().dayOfMonth.toString())!!
        today.performClick()
        // Confirming with only a start day is refused with a toast, and the popup stays open.
        pop.findViewById<View>(R.id.text_pop_sure).performClick()
        waitForToast("请选择结束时间")
        // Tapping the same day again sets it as the end day, so the range covers just today.
        today.performClick()
        pop.findViewById<View>(R.id.text_pop_sure).performClick()
        // Only two records fall on today. The eight added records carry a different pushdate, so
        // the filter drops them.
        waitFor("today's records") { rv.adapter!!.itemCount == 2 }
        assertEquals(false, shadowOf(app).latestPopupWindow.isShowing)
        // The no-data panel stays hidden because the filtered list is not empty.
        assertEquals(View.GONE, delivery.findViewById<View>(R.id.linear_no_data).visibility)

        delivery.findViewById<View>(R.id.text_all).performClick()
        shadowOf(app).latestPopupWindow.contentView.run {
            // Clearing and then confirming removes the date filter, so the first page of 10 comes
            // back.
            findViewById<View>(R.id.text_pop_clear).performClick()
            findViewById<View>(R.id.text_pop_sure).performClick()
        }
        waitFor("unfiltered") { rv.adapter!!.itemCount == 10 }
    }
}
