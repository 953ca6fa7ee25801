/*
 * Tests the orders tab (ListFragment) of MainActivity: the pending list, the recycled list behind
 * relative_success, paging, keyword search and the date-range popup. openOrders() logs in, starts
 * MainActivity at position 1 and waits until text_num reports all 11 pending orders. main and page
 * are valid only after openOrders() has run. text_num reports the server's total, while
 * list.adapter counts only the rows loaded so far (10 on page one).
 */
package com.valtavia.wxl.recovery

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.haibin.calendarview.CalendarView
import com.valtavia.wxl.recovery.ui.main.ListFragment
import com.valtavia.wxl.recovery.ui.main.activity.ArrivedActivity
import com.valtavia.wxl.recovery.ui.main.activity.NotArrivedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

class OrdersListTest : AppTest() {

    /**
     * Set by openOrders(). Reading it earlier throws.
     */
    private lateinit var main: MainActivity
    private lateinit var page: View

    /** Logs collector 1 in at the server and opens the orders tab, as SuccessActivity does. */
    private fun openOrders() {
        login()
        main = start(MainActivity::class.java, Intent(app, MainActivity::class.java).putExtra("position", 1))
        page = main.supportFragmentManager.fragments.first { it is ListFragment }.requireView()
        // All 11 pending orders are counted, even though the list holds only the first page of 10.
        waitFor("pending list") { num() == "共11条信息" }
    }

    private fun <T : View> v(id: Int): T = page.findViewById(id)
    private fun num() = v<TextView>(R.id.text_num).text.toString()
    /**
     * A getter, so each use looks the RecyclerView up again in the current page view.
     */
    private val list get() = v<RecyclerView>(R.id.recycler_feedback)

    @Test
    fun ordersTabShowsBothListsAndOpensTheirDetails() {
        openOrders()
        assertEquals("新消息：2", v<TextView>(R.id.text_news).text.toString())
        assertEquals(10, list.adapter!!.itemCount)
        // The first pending row is order 2, and tapping it passes the id "2".
        assertTrue(texts(list.row(0)).containsAll(listOf("周先生   13900000002", "单号：RC20240002")))
        list.row(0).performClick()
        var started = shadowOf(main).nextStartedActivity
        assertEquals(NotArrivedActivity::class.java.name, started.component!!.className)
        assertEquals("2", started.getStringExtra("order_number"))

        v<View>(R.id.relative_success).performClick()
        waitFor("recycled list") { num() == "共3条信息" }
        // The recycled list hides the news line and shows the date filter label.
        assertEquals(View.GONE, v<View>(R.id.text_news).visibility)
        assertEquals(View.VISIBLE, v<View>(R.id.text_total).visibility)
        assertTrue(texts(list.row(0)).containsAll(listOf("单      号：RC20240013", "废铁", "40kg", "￥72.00")))
        list.row(0).performClick()
        started = shadowOf(main).nextStartedActivity
        assertEquals(ArrivedActivity::class.java.name, started.component!!.className)
        assertEquals("13", started.getStringExtra("order_number"))
    }

    @Test
    fun pullUpAppendsPageTwoAndPullDownReloadsPageOne() {
        openOrders()
        // The list is scrolled to its last loaded row, so it sits at its end when pulled up.
        list.scrollToPosition(9)
        shadowOf(Looper.getMainLooper()).idle()
        drag(v(R.id.refreshLayout), -600f)
        waitFor("page 2") { list.adapter!!.itemCount == 11 }
        // The 11th row is laid out only after the list scrolls to it.
        list.scrollToPosition(10)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(texts(list.row(10)).contains("朱女士   13900000011"))

        // The list returns to the top before pulling down to refresh.
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        drag(v(R.id.refreshLayout), 600f)
        waitFor("page 1 again") { list.adapter!!.itemCount == 10 }
    }

    @Test
    fun keywordSearchTogglesBetweenSearchAndClose() {
        openOrders()
        val icon = v<ImageView>(R.id.image_search)
        v<EditText>(R.id.edit_keywords).setText("周先生")
        icon.performClick()
        waitFor("search result") { num() == "共1条信息" }
        // After a search the icon turns into a close button. Tapping it again clears the keywords,
        // restores the search icon and reloads all 11 orders.
        assertEquals(R.drawable.ic_close, shadowOf(icon.drawable).createdFromResId)

        icon.performClick()
        assertEquals("", v<EditText>(R.id.edit_keywords).text.toString())
        assertEquals(R.drawable.search, shadowOf(icon.drawable).createdFromResId)
        waitFor("whole list") { num() == "共11条信息" }
    }

    /** Taps the day in the calendar, turning its month first. */
    private fun pick(calendar: CalendarView, day: LocalDate) {
        val header = calendar.getChildAt(0) as ViewGroup
        // Header child 1 shows the current month. Tapping child 0 for a past day, or child 2
        // otherwise, turns the month until it matches.
        while ((header.getChildAt(1) as TextView).text != "${day.year}年${day.monthValue}月")
            header.getChildAt(if (day < LocalDate.now()) 0 else 2).performClick()
        // Child 2 of the calendar is the month grid, where the day number is found and tapped.
        find(calendar.getChildAt(2), day.dayOfMonth.toString())!!.performClick()
    }

    @Test
    fun dateRangeFilterNeedsBothDaysAndClears() {
        openOrders()
        v<View>(R.id.relative_success).performClick()
        waitFor("recycled list") { num() == "共3条信息" }
        val label = v<TextView>(R.id.text_total)
        // Idling after the popup opens lets its calendar lay out before days are picked.
        fun popup() = label.performClick().let { shadowOf(app).latestPopupWindow.also { shadowOf(Looper.getMainLooper()).idle() } }

        val pop = popup()
        val calendar = pop.contentView.findViewById<CalendarView>(R.id.calendarView)
        // The range runs from two days ago to today.
        val from = LocalDate.now().minusDays(2)
        val to = LocalDate.now()
        pick(calendar, from)
        pop.contentView.findViewById<View>(R.id.text_pop_sure).performClick()
        // With only a start day picked, confirming is refused and the popup stays open.
        waitForToast("请选择结束时间")
        assertTrue(pop.isShowing)

        pick(calendar, to)
        pop.contentView.findViewById<View>(R.id.text_pop_sure).performClick()
        assertFalse(pop.isShowing)
        // The label joins both days with "~" and writes months and days without zero padding.
        assertEquals("${from.year}-${from.monthValue}-${from.dayOfMonth}~${to.year}-${to.monthValue}-${to.dayOfMonth}", label.text.toString())
        // Of the 3 recycled orders, only order 13 falls within the range.
        waitFor("orders recycled in the range") { num() == "共1条信息" }
        assertTrue(texts(list.row(0)).contains("单      号：RC20240013"))

        val again = popup()
        again.contentView.findViewById<View>(R.id.text_pop_clear).performClick()
        again.contentView.findViewById<View>(R.id.text_pop_sure).performClick()
        // Clearing and confirming resets the label and brings back all 3 recycled orders.
        assertEquals("全部", label.text.toString())
        waitFor("all recycled orders") { num() == "共3条信息" }
    }
}
