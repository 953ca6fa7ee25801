/*
 * Opens the pending-order (NotArrivedActivity) and recycled-order (ArrivedActivity) detail screens
 * the way the lists do, with the order id or number in the order_number extra. It checks their
 * fields, photos and actions against the seeded server. open() waits until text_order_number is
 * filled, which shows the detail reply has been bound. Expected dates are built relative to today
 * with day(). Photo URLs are read back from the Glide requests and start with the recovery.ip
 * system property.
 */
package com.valtavia.wxl.recovery

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.valtavia.wxl.recovery.ui.main.activity.AddRecoveryActivity
import com.valtavia.wxl.recovery.ui.main.activity.ArrivedActivity
import com.valtavia.wxl.recovery.ui.main.activity.NotArrivedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

class OrderDetailTest : AppTest() {

    /**
     * The address is read from the system property on every use. It prefixes every expected photo
     * URL.
     */
    private val ip get() = System.getProperty("recovery.ip")

    /** Opens the detail screen as the lists do (the order's id, or its number after a success). */
    private fun <T : Activity> open(cls: Class<T>, order: String): T {
        val a = start(cls, Intent(app, cls).putExtra("order_number", order))
        waitFor("detail of $order") { a.text(R.id.text_order_number).isNotEmpty() }
        return a
    }

    private fun day(n: Long) = LocalDate.now().minusDays(n).toString()

    /** The URLs Glide was asked to load into the photos of a flex panel. */
    private fun photos(a: Activity, panel: Int): List<Any?> {
        val flex = a.findViewById<ViewGroup>(panel)
        // Each child of the flex panel holds one image_image view, so the list has one URL per
        // photo in panel order.
        return (0 until flex.childCount).map { imageUrl(flex.getChildAt(it).findViewById(R.id.image_image)) }
    }

    @Test
    fun pendingOrderButtonsDoNothingUntilItsDetailHasArrived() {
        login()
        // Stopping the server first makes the detail request fail, so the screen never receives
        // its order.
        server.stop()
        val a = start(NotArrivedActivity::class.java, Intent(app, NotArrivedActivity::class.java).putExtra("order_number", "1"))
        waitForToast("网络连接超时，请检查网络!")
        a.click(R.id.text_arrived_start)
        a.click(R.id.text_call)
        assertNull(shadowOf(a).nextStartedActivity)
        // Neither button started an activity or left a dialog showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun pendingOrderShowsItsDetailAndConfirmsArrivalBeforeRecording() {
        login()
        val a = open(NotArrivedActivity::class.java, "1")
        assertEquals("刘女士   13900000001", a.text(R.id.text_username))
        assertEquals("杭州市西湖区文三路100号3幢201室", a.text(R.id.text_address))
        assertEquals("RC20240001", a.text(R.id.text_order_number))
        assertEquals("纸类、塑料", a.text(R.id.text_type))
        // day(1) is yesterday in ISO form, followed by the seeded time of day.
        assertEquals(day(1) + " 09:30:00", a.text(R.id.text_creat_time))
        assertEquals("待上门", a.text(R.id.text_status))
        assertEquals("下午在家", a.text(R.id.text_remark))
        assertEquals("否", a.text(R.id.text_is_dai))
        assertEquals(listOf("$ip/uploads/photo1.png"), photos(a, R.id.flex_second))

        // Arrival asks for confirmation first, so nothing is started until the dialog is accepted.
        a.click(R.id.text_arrived_start)
        val sure = ShadowDialog.getLatestDialog()
        assertEquals("确认已到达客户地址？", texts(sure.window!!.decorView)[0])
        assertNull(shadowOf(a).peekNextStartedActivity())
        sure.findViewById<View>(R.id.text_dialog_sure).performClick()
        // The recording screen starts only after the server answers the arrival call, so the test
        // polls for it.
        waitFor("AddRecoveryActivity") { shadowOf(a).peekNextStartedActivity() != null }
        var started = shadowOf(a).nextStartedActivity
        assertEquals(AddRecoveryActivity::class.java.name, started.component!!.className)
        assertEquals("1", started.getStringExtra("order_number"))
        assertFalse(sure.isShowing)

        // The server recorded the arrival: the order now opens the recording at once.
        val arrived = open(NotArrivedActivity::class.java, "1")
        assertEquals("已到达", arrived.text(R.id.text_status))
        // The label is 5 characters and an ISO date is 10, so substring(0, 15) keeps both and
        // drops the time.
        assertEquals("上门时间：" + day(0), arrived.text(R.id.text_door_time).substring(0, 15))
        val lastDialog = ShadowDialog.getLatestDialog()
        arrived.click(R.id.text_arrived_start)
        started = shadowOf(arrived).nextStartedActivity
        assertEquals(AddRecoveryActivity::class.java.name, started.component!!.className)
        // An order that has already arrived goes straight to recording without creating a new
        // dialog.
        assertSame(lastDialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun callAsksForThePermissionThenDialsTheCustomer() {
        login()
        val a = open(NotArrivedActivity::class.java, "2")
        a.click(R.id.text_call)
        // The first tap only requests CALL_PHONE. The confirm dialog does not appear yet.
        val request = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CALL_PHONE), request.requestedPermissions.toList())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Clearing the started activities means the next one read below is the call.
        shadowOf(a).clearNextStartedActivities()

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // The permission is granted in the shadow, and then the result is passed back to the
        // activity as the system would pass it.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("是否拨打电话?", shadowOf(dialog).message.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the looper runs any work the positive button posted, before the test looks for
        // the call.
        shadowOf(Looper.getMainLooper()).idle()
        val call = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        assertEquals("tel:13900000002", call.dataString)
    }

    @Test
    fun recycledOrderShowsEveryFieldItemsAndPhotos() {
        login()
        val a = open(ArrivedActivity::class.java, "13")
        assertEquals(day(2) + " 14:40:00", a.text(R.id.text_shou_time))
        // The items add up to 99.20 (72.00 + 27.20). The total shown is 20.00 less, which equals
        // the carry fee shown in text_is_dai.
        assertEquals("+￥79.20", a.text(R.id.text_total_price))
        assertEquals("许女士   13900000013", a.text(R.id.text_username))
        assertEquals("杭州市拱墅区大关路66号", a.text(R.id.text_address))
        assertEquals("RC20240013", a.text(R.id.text_order_number))
        assertEquals("废铁、铝罐", a.text(R.id.text_type))
        assertEquals(day(3) + " 09:00:00", a.text(R.id.text_creat_time))
        assertEquals("装修剩下的垃圾一并带走", a.text(R.id.text_remark))
        assertEquals("是     帮带费用：￥20.00", a.text(R.id.text_is_dai))
        val items = a.findViewById<ViewGroup>(R.id.flex_second)
        assertEquals(listOf("废铁", "40kg", "￥72.00", "铝罐", "3.2kg", "￥27.20"), texts(items))
        for (i in 0..1) {
            val item = items.getChildAt(i)
            // Each item cell takes half the screen width, so two items sit side by side.
            assertEquals(Apps.getPhoneWidth() / 2, item.findViewById<View>(R.id.relative_all).layoutParams.width)
            // The first item's divider is INVISIBLE rather than GONE, so it keeps its space in the
            // layout.
            assertEquals(if (i == 0) View.INVISIBLE else View.VISIBLE, item.findViewById<View>(R.id.view_line).visibility)
        }
        assertEquals(listOf("$ip/uploads/photo2.png"), photos(a, R.id.flex_image1))
        // An empty photo panel has no children, so the list of URLs is empty.
        assertEquals(emptyList<Any>(), photos(a, R.id.flex_image2))

        val b = open(ArrivedActivity::class.java, "12")
        assertEquals("否", b.text(R.id.text_is_dai))
        assertEquals("无", b.text(R.id.text_remark))
        assertEquals(listOf("$ip/uploads/photo1.png", "$ip/uploads/photo3.png"), photos(b, R.id.flex_image1))
        assertEquals(listOf("$ip/uploads/photo2.png"), photos(b, R.id.flex_image2))

        // Carried away for nothing (refuse type 1 costs 0.00), opened by its number as after a success.
        val number = api("Order/postRecycleAdd", """{"name":"何先生","mobile":"13900000020","address":"文二路1号","notes":"",
            "images":["/uploads/photo1.png"],"is_refuse":1,"refuse_type":1,"recycle_item":[{"id":13,"weight":"2"}]}""").getJSONObject("data")
            .getString("order_number")
        // The order is created straight through api() and opened by its number. With a cost of
        // 0.00, text_is_dai shows no fee part.
        assertEquals("是", open(ArrivedActivity::class.java, number).text(R.id.text_is_dai))
    }
}
