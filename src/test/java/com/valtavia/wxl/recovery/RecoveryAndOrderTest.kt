/*
 * Tests recording a recovery, editing its items and publishing an order through the real screens,
 * with the test server checked afterwards. Shared helpers build each step. pick drives the type
 * dialog, itemScreen runs the item editor that the caller started for a result and hands its
 * result back, addItem joins the two, and addPhotos runs the photo popup, the permission grant and
 * a picker result, then waits for the uploads. The totals shown follow from item price times
 * weight, minus a positive carry-away price. For example, 废铜 at 45.0 per kg times 2.5 kg gives
 * 112.50, and choosing refuse type 1 brings that to 92.50.
 */
package com.valtavia.wxl.recovery

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.luck.picture.lib.PictureSelectorActivity
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity
import com.valtavia.wxl.recovery.ui.main.activity.AddEditActivity
import com.valtavia.wxl.recovery.ui.main.activity.AddOrderActivity
import com.valtavia.wxl.recovery.ui.main.activity.AddRecoveryActivity
import com.valtavia.wxl.recovery.ui.main.activity.ArrivedActivity
import com.valtavia.wxl.recovery.ui.main.activity.NotArrivedActivity
import com.valtavia.wxl.recovery.ui.main.activity.OrderEditActivity
import com.valtavia.wxl.recovery.ui.main.activity.SuccessActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Opens AddRecoveryActivity for order "10" and returns once its three refuse types have arrived
 * from the server.
 */
private fun AppTest.recovery(): AddRecoveryActivity {
    login()
    val add = start(AddRecoveryActivity::class.java, Intent(app, AddRecoveryActivity::class.java).putExtra("order_number", "10"))
    // The refuse types come from a request, so tests that count or tap them must wait for all
    // three.
    waitFor("refuse types") { add.findViewById<ViewGroup>(R.id.hotType).childCount == 3 }
    return add
}

/** Opens the item screen's type picker (fetched from the server) and taps a category, then an item. */
private fun AppTest.pick(edit: Activity, category: Int?, item: Int?): Dialog {
    edit.click(R.id.relative_type)
    // The dialog is built only after the categories arrive, so the wait also checks that its first
    // list exists.
    waitFor("type dialog") { ShadowDialog.getLatestDialog()?.run { isShowing && findViewById<View>(R.id.recycler_type1) != null } == true }
    val dialog = ShadowDialog.getLatestDialog()
    // A null category or item leaves the dialog as it opened, so callers can inspect or dismiss it
    // without choosing.
    if (category != null) dialog.findViewById<RecyclerView>(R.id.recycler_type1).row(category).performClick()
    // Runs the work posted by the category tap, so the item list shows that category before an
    // item row is tapped.
    shadowOf(Looper.getMainLooper()).idle()
    if (item != null) dialog.findViewById<RecyclerView>(R.id.recycler_type2).row(item).performClick()
    return dialog
}

/** Runs the item screen [from] started for its result: [change] fills it, then its result goes back to [from]. */
private fun AppTest.itemScreen(from: Activity, change: (Activity) -> Unit): Activity {
    // Takes the request that from recorded. Calling this again returns the next one, so each item
    // screen must be consumed once.
    val request = shadowOf(from).nextStartedActivityForResult
    @Suppress("UNCHECKED_CAST")
    val edit = start(Class.forName(request.intent.component!!.className) as Class<Activity>, request.intent)
    change(edit)
    edit.click(R.id.btn_add)
    // Hands the editor's result code and intent to the caller's result handling, which adds or
    // replaces the row in flex_second.
    shadowOf(from).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
    return edit
}

private fun AppTest.addItem(from: Activity, category: Int, item: Int, weight: String): Activity {
    from.click(R.id.relative_add)
    return itemScreen(from) {
        pick(it, category, item)
        // Sets the weight after the item is picked, so the editor shows the total for the chosen
        // price.
        it.findViewById<TextView>(R.id.text_edit_price).text = weight
    }
}

/**
 * The add tile, then the popup's [button] ("拍照" or "相册"), the permissions it asks for granted,
 * and PictureSelector's result with [count] image files; waits for the uploads. Gives the picker
 * screen that was started.
 */
private fun AppTest.addPhotos(from: Activity, button: String, count: Int): String {
    val grid = from.findViewById<ViewGroup>(R.id.hotSearch)
    val before = from.text(R.id.text_count)
    // The last grid cell is the add tile, since photos fill the cells before it.
    grid.getChildAt(grid.childCount - 1).findViewById<View>(R.id.item_grida_image).performClick()
    val pop = shadowOf(app).latestPopupWindow.contentView as ViewGroup
    // PictureSelector drops a second start within 800 ms of the (test) clock.
    idle(1)
    // The permission state is read before the tap. Once READ_EXTERNAL_STORAGE is granted, the
    // screen starts the picker without asking.
    val granted = app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    find(pop, button)!!.performClick()
    if (!granted) {
        val asked = shadowOf(from).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
        // Only the camera button asks for CAMERA as well as storage.
        assertEquals(button == "拍照", asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // A zeroed IntArray reports every permission as granted, because
        // PackageManager.PERMISSION_GRANTED is 0.
        from.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
    }
    // (The permission request is itself started for a result; it has no component.)
    val picker = generateSequence { shadowOf(from).nextStartedActivityForResult }.first { it.intent.component != null }
    shadowOf(from).receiveResult(picker.intent, Activity.RESULT_OK, picked(count))
    // The expected count adds the new photos to the shown count. From "0/9" with count 1, the wait
    // is for "1/9".
    val after = "${before.substringBefore('/').toInt() + count}/9"
    waitFor("uploads") { from.text(R.id.text_count) == after }
    // Callers compare this name to tell whether the camera or the album picker was started.
    return picker.intent.component!!.className
}

/**
 * Taps the choose area of refuse type i in hotType, which sets or changes the carry-away type.
 */
private fun AppTest.chooseRefuse(from: Activity, i: Int) =
    from.findViewById<ViewGroup>(R.id.hotType).getChildAt(i).findViewById<View>(R.id.linear_type_choose).performClick()

class ItemEditTest : AppTest() {

    @Test
    fun pickingAnItemAndItsWeightGoesBackToTheCaller() {
        login()
        // A position_tag of -1 marks a new item. The editor returns the same tag in its result.
        val edit = start(AddEditActivity::class.java, Intent(app, AddEditActivity::class.java).putExtra("position_tag", -1))
        val dialog = pick(edit, 2, 2)
        // Category index 2 is "金属", and item index 2 within it is "废铜".
        assertEquals(listOf("纸类", "塑料", "金属", "家电", "纺织物"), texts(dialog.findViewById(R.id.recycler_type1)))
        assertEquals(listOf("废铁", "铝罐", "废铜"), texts(dialog.findViewById(R.id.recycler_type2)))
        assertEquals(listOf("废铜", "45.0元/kg", "kg"), listOf(edit.text(R.id.text_type), edit.text(R.id.text_price), edit.text(R.id.text_unit)))
        edit.findViewById<TextView>(R.id.text_edit_price).text = "2.5"
        // The total is 2.5 kg times 45.0 per kg, which gives 112.50.
        assertEquals("112.50元", edit.text(R.id.text_total_price))

        edit.click(R.id.btn_add)
        // The result code 333 and the extras below are what the caller's result handling reads
        // back.
        assertEquals(333, shadowOf(edit).resultCode)
        val r = shadowOf(edit).resultIntent
        assertEquals("33 3 2.5 112.5 金属 废铜 45.0 kg -1", listOf(r.getIntExtra("id", 0), r.getIntExtra("id2", 0),
            r.getStringExtra("weight"), r.getDoubleExtra("totalPrice", 0.0), r.getStringExtra("title"), r.getStringExtra("title2"),
            r.getDoubleExtra("price", 0.0), r.getStringExtra("unit"), r.getIntExtra("position_tag", 0)).joinToString(" "))
        assertTrue(edit.isFinishing)
    }

    @Test
    fun confirmAsksForTheWeightThenForAnItemNotJustACategory() {
        login()
        // AddEditActivity and OrderEditActivity must refuse in the same order, first a missing
        // weight and then a missing item.
        for (cls in listOf(AddEditActivity::class.java, OrderEditActivity::class.java)) {
            val edit = start(cls)
            assertEquals("请输入重量", edit.clickToast(R.id.btn_add))
            edit.findViewById<TextView>(R.id.text_edit_price).text = "."
            // A lone "." counts as zero weight instead of failing, so the total reads "0.00元".
            assertEquals("0.00元", edit.text(R.id.text_total_price))
            edit.findViewById<TextView>(R.id.text_edit_price).text = "3"
            assertEquals("请选择回收品种类", edit.clickToast(R.id.btn_add))
            // Choosing only category 1 and closing the dialog leaves no item, so confirm is still
            // refused.
            pick(edit, 1, null).dismiss()
            // The refusal repeats the same text, so earlier toasts are cleared to check that this
            // click raised it.
            ShadowToast.reset()
            assertEquals("请选择回收品种类", edit.clickToast(R.id.btn_add))
            // an item picked, then another category: the picker reopens at the item's category,
            // and the other category drops the item
            pick(edit, 2, 2).dismiss()
            // Reopening without a choice shows the items of the category that the picked item
            // belongs to.
            val dialog = pick(edit, null, null)
            assertEquals(listOf("废铁", "铝罐", "废铜"), texts(dialog.findViewById(R.id.recycler_type2)))
            // Switching to category 0 drops the picked item, so confirm is refused again below.
            dialog.findViewById<RecyclerView>(R.id.recycler_type1).row(0).performClick()
            dialog.dismiss()
            ShadowToast.reset()
            assertEquals("请选择回收品种类", edit.clickToast(R.id.btn_add))
            assertFalse(edit.isFinishing)
        }
    }

    @Test
    fun noCategoriesOpenAnEmptyPicker() {
        login()
        // Every request gets a success reply with an empty data list, so the picker opens with no
        // rows.
        answerEveryCall("""{"code":1,"msg":"","data":[]}""")
        for (cls in listOf(AddEditActivity::class.java, OrderEditActivity::class.java)) {
            val dialog = pick(start(cls), null, null)
            assertEquals(0, dialog.findViewById<RecyclerView>(R.id.recycler_type2).adapter!!.itemCount)
        }
    }
}

class RecordRecoveryTest : AppTest() {

    @Test
    fun recordsTheRecoveryOfAnArrivedOrder() {
        login()
        val detail = start(NotArrivedActivity::class.java, Intent(app, NotArrivedActivity::class.java).putExtra("order_number", "10"))
        // The start button is used only once the detail shows the arrived status.
        waitFor("detail") { detail.text(R.id.text_status) == "已到达" }
        detail.click(R.id.text_arrived_start)
        val add = next(detail, AddRecoveryActivity::class.java)
        waitFor("refuse types") { add.findViewById<ViewGroup>(R.id.hotType).childCount == 3 }

        addItem(add, 2, 2, "2.5")
        // Each item adds three texts to flex_second: its name, its weight and its line total.
        assertEquals(listOf("金属 - 废铜", "2.5kg", "合计￥112.5"), texts(add.findViewById(R.id.flex_second)))
        assertEquals("112.50元", add.text(R.id.text_total_price))
        // The album button starts PictureSelectorActivity, while the camera button in
        // PublishOrderTest starts PictureSelectorCameraEmptyActivity.
        assertEquals(PictureSelectorActivity::class.java.name, addPhotos(add, "相册", 1))
        add.click(R.id.linear_bang_yes)
        chooseRefuse(add, 1)
        // Refuse type 1 deducts 20.00, so 112.50 becomes 92.50.
        assertEquals("92.50元", add.text(R.id.text_total_price))

        add.click(R.id.btn_submit)
        waitFor("submit") { add.isFinishing }
        // Submitting also closes the order detail that opened this screen.
        assertTrue(detail.isFinishing)
        assertEquals("10", next(add, SuccessActivity::class.java).intent.getStringExtra("order_number"))
        // Reads the order back from the server to check what the submit sent.
        val order = api("Order/getRecycleDetail", """{"order_number":"10"}""").getJSONObject("data")
        // The server's price is the total after the deduction, and its refuse price and single
        // image match the screen's.
        assertEquals("已回收 92.50 20.00 废铜 2.5 1", listOf(order["status_text"], order["price"], order["refuse_price"],
            order.getJSONArray("recycle_item_list").getJSONObject(0)["name"], order.getJSONArray("recycle_item_list").getJSONObject(0)["weight"],
            order.getJSONArray("recycle_images").length()).joinToString(" "))
    }

    @Test
    fun addingAppendsEditingReopensAndReplacesAndTheTotalIsTheSum() {
        val add = recovery()
        addItem(add, 2, 2, "2")
        addItem(add, 0, 0, "10")
        // The total is 2 kg of 废铜 at 45.0 (90.00) plus 10 kg of 黄纸板 at 1.2 (12.00), which gives
        // 102.00.
        assertEquals("102.00元", add.text(R.id.text_total_price))

        // Tapping an existing row opens the editor for that item. Its result replaces the row
        // instead of appending one.
        add.findViewById<ViewGroup>(R.id.flex_second).getChildAt(0).performClick()
        itemScreen(add) {
            // The editor opens holding the row's item, weight and line total.
            assertEquals(listOf("废铜", "2", "kg", "90.0元"), listOf(it.text(R.id.text_type), it.text(R.id.text_edit_price),
                it.text(R.id.text_unit), it.text(R.id.text_total_price)))
            // The picker opens at the edited item's category, 金属.
            assertEquals(listOf("废铁", "铝罐", "废铜"), texts(pick(it, null, null).apply { dismiss() }.findViewById(R.id.recycler_type2)))
            it.findViewById<TextView>(R.id.text_edit_price).text = "3"
            assertEquals("135.00元", it.text(R.id.text_total_price))
        }
        assertEquals(listOf("金属 - 废铜", "3kg", "合计￥135.0", "纸类 - 黄纸板", "10kg", "合计￥12.0"),
            texts(add.findViewById(R.id.flex_second)))
        // The total after the edit is 135.00 plus 12.00, which gives 147.00.
        assertEquals("147.00元", add.text(R.id.text_total_price))
    }

    @Test
    fun carryAwayDeductsOnlyAPositiveRefusePriceAndNeedsAType() {
        val add = recovery()
        addItem(add, 2, 2, "2")
        addPhotos(add, "相册", 1)
        add.click(R.id.linear_bang_yes)
        assertEquals(listOf("生活垃圾", "装修垃圾", "大件家具"), texts(add.findViewById(R.id.hotType)))
        // Carry-away is on, but no refuse type is chosen, so the submit is refused.
        add.click(R.id.btn_submit)
        waitForToast("请选择帮带类型")
        assertFalse(add.isFinishing)

        chooseRefuse(add, 1)
        // 90.00 minus 20.00 is 70.00. The deduction is shown in relative_bang.
        assertEquals("70.00元 -￥20.00", add.text(R.id.text_total_price) + " " + add.text(R.id.text_bang_price))
        assertEquals(View.VISIBLE, add.findViewById<View>(R.id.relative_bang).visibility)
        addItem(add, 0, 0, "10")
        // Adding 12.00 keeps the 20.00 deduction, so the total is 82.00.
        assertEquals("82.00元 -￥20.00", add.text(R.id.text_total_price) + " " + add.text(R.id.text_bang_price))
        chooseRefuse(add, 0)
        // Refuse type 0 takes nothing off, so the full 102.00 shows and the deduction row is
        // hidden.
        assertEquals("102.00元", add.text(R.id.text_total_price))
        assertEquals(View.GONE, add.findViewById<View>(R.id.relative_bang).visibility)

        // Turning carry-away off hides the type list, and the server then records no refuse and
        // the undeducted price.
        add.click(R.id.linear_bang_not)
        assertEquals(View.GONE, add.findViewById<View>(R.id.relative_fenlei).visibility)
        add.click(R.id.btn_submit)
        waitFor("submit") { add.isFinishing }
        val order = api("Order/getRecycleDetail", """{"order_number":"10"}""").getJSONObject("data")
        assertEquals("false 102.00", "${order["is_refuse"]} ${order["price"]}")
    }

    @Test
    fun atMostNinePhotosEachDeletableAndOnlyTheKeptOnesSent() {
        val add = recovery()
        addPhotos(add, "相册", 9)
        val grid = add.findViewById<ViewGroup>(R.id.hotSearch)
        // Nine photos fill all nine cells, with no add tile.
        assertEquals(9, grid.childCount)
        grid.getChildAt(0).findViewById<View>(R.id.item_grida_delete).performClick()
        assertEquals("8/9", add.text(R.id.text_count))
        // Deleting a photo frees a cell for the add tile, so the grid still has nine cells.
        assertEquals(9, grid.childCount)
        // The last cell is now the add tile, and it has no delete button.
        assertEquals(View.GONE, grid.getChildAt(8).findViewById<View>(R.id.item_grida_delete).visibility)

        addItem(add, 0, 0, "1")
        add.click(R.id.btn_submit)
        waitFor("submit") { add.isFinishing }
        val order = api("Order/getRecycleDetail", """{"order_number":"10"}""").getJSONObject("data")
        // Only the eight photos that are still shown reach the server.
        assertEquals(8, order.getJSONArray("recycle_images").length())
    }

    @Test
    fun submitAsksForItemsThenForPhotos() {
        val add = recovery()
        // Items are checked before photos, so an empty form names the items first.
        assertEquals("请添加回收品信息", add.clickToast(R.id.btn_submit))
        addItem(add, 0, 0, "1")
        assertEquals("请上传图片", add.clickToast(R.id.btn_submit))
        assertFalse(add.isFinishing)
    }
}

class PublishOrderTest : AppTest() {

    @Test
    fun publishesAnOrderFromTheHomePage() {
        login()
        val main = start(MainActivity::class.java)
        main.click(R.id.text_post_order)
        val order = next(main, AddOrderActivity::class.java)
        waitFor("refuse types") { order.findViewById<ViewGroup>(R.id.hotType).childCount == 3 }

        // A new item on the order page is edited in OrderEditActivity. Category 3, item 0, at 1
        // kg, gives 80.00.
        assertTrue(addItem(order, 3, 0, "1") is OrderEditActivity)
        assertEquals("80.00元", order.text(R.id.text_total_price))
        order.click(R.id.linear_bang_yes)
        chooseRefuse(order, 1)
        addItem(order, 0, 0, "10")
        // 80.00 minus 20.00 plus 12.00 is 72.00.
        assertEquals("72.00元", order.text(R.id.text_total_price))
        mapOf(R.id.edit_name to "林女士", R.id.edit_mobile to "13900000099", R.id.edit_address to "杭州市文二路1号", R.id.edit_notes to "傍晚")
            .forEach { (id, s) -> order.findViewById<TextView>(id).text = s }
        assertEquals(PictureSelectorCameraEmptyActivity::class.java.name, addPhotos(order, "拍照", 1))
        // Carry-away is turned off before submitting, so the server records 80.00 plus 12.00,
        // which is 92.00.
        order.click(R.id.linear_bang_not)

        order.click(R.id.btn_submit)
        waitFor("submit") { order.isFinishing }
        // The new order's number comes from the success screen's intent and is used to read the
        // order back.
        val number = next(order, SuccessActivity::class.java).intent.getStringExtra("order_number")
        val data = api("Order/getRecycleDetail", """{"order_number":"$number"}""").getJSONObject("data")
        assertEquals("$number 林女士 13900000099 杭州市文二路1号 傍晚 2 已回收 92.00 1", listOf(data["order_number"], data["name"],
            data["mobile"], data["address"], data["notes"], data["order_type"], data["status_text"], data["price"],
            data.getJSONArray("recycle_images").length()).joinToString(" "))
    }

    @Test
    fun publishAsksForItemsNameAddressPhotosAndEditsAnItemThroughAddEdit() {
        login()
        val order = start(AddOrderActivity::class.java)
        assertEquals("请添加回收品信息", order.clickToast(R.id.btn_submit))
        addItem(order, 0, 0, "10")
        order.findViewById<ViewGroup>(R.id.flex_second).getChildAt(0).performClick()
        // An existing row on the order page reopens in AddEditActivity, unlike the new item above.
        assertTrue(itemScreen(order) { it.findViewById<TextView>(R.id.text_edit_price).text = "5" } is AddEditActivity)
        // The weight drops from 10 kg to 5 kg, so the line becomes 5 times 1.2, which is 6.0.
        assertEquals(listOf("纸类 - 黄纸板", "5kg", "合计￥6.0"), texts(order.findViewById(R.id.flex_second)))
        assertEquals("6.00元", order.text(R.id.text_total_price))

        // Each pass expects the refusal for the first empty field, then fills it. The last entry
        // has no field, so it only checks the photo refusal.
        for ((id, toast) in listOf(R.id.edit_name to "请输入姓名", R.id.edit_address to "请输入地址", 0 to "请上传图片")) {
            assertEquals(toast, order.clickToast(R.id.btn_submit))
            if (id != 0) order.findViewById<TextView>(id).text = "x"
        }
        assertFalse(order.isFinishing)
    }
}

class SuccessScreenTest : AppTest() {

    @Test
    fun continueOpensTheOrdersTabAndDetailTheRecycledOrder() {
        login()
        val success = start(SuccessActivity::class.java, Intent(app, SuccessActivity::class.java).putExtra("order_number", "12"))
        success.click(R.id.text_continue)
        val main = next(success, MainActivity::class.java)
        // Continuing opens MainActivity on page 1 of its ViewPager with the matching bottom tab
        // checked.
        assertEquals(1, main.findViewById<ViewPager>(R.id.viewpager).currentItem)
        assertTrue(main.findViewById<RadioButton>(R.id.bottom_list).isChecked)

        success.click(R.id.text_detail)
        val arrived = next(success, ArrivedActivity::class.java)
        // The detail screen loads order "12" from the server. The wait ends when its number is
        // shown.
        waitFor("detail") { arrived.text(R.id.text_order_number) == "RC20240012" }
        assertEquals("+￥42.60", arrived.text(R.id.text_total_price))
        assertTrue(arrived.text(R.id.text_shou_time).isNotEmpty())
    }
}
