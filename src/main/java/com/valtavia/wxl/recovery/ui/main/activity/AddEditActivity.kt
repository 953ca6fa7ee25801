/*
 * Lets the user pick a recovery category and an item in it, enter a weight, and return the
 * selection to the calling screen. initData prefills the form from the launching intent when id2
 * is non-zero. Tapping the type row calls getType, whose network reply comes back through handler
 * and opens the two-list picker built in dialogType. The picker and the weight watcher share the
 * fields id, id2, price, unit, title, title2 and total_price, and each change to price or weight
 * recomputes total_price as price times weight. The add button checks these fields and returns
 * them as extras with result code 333.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.RelativeLayout

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.reflect.TypeToken
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.info.TypeInfo
import com.valtavia.wxl.recovery.ui.main.adapter.TypeAdapter1
import com.valtavia.wxl.recovery.ui.main.adapter.TypeAdapter2
import com.valtavia.wxl.recovery.weight.MediumEditView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.wt.weiutils.listener.ItemClickListener
import com.wt.weiutils.utils.HttpUtil

import java.util.ArrayList

import org.json.JSONObject

class AddEditActivity : ProActivity() {
    /**
     * Id of the item chosen in the second list. A value of 0 means no item is chosen, and the add
     * button refuses to submit while it is 0.
     */
    var id = 0
    /**
     * Id of the chosen category. A non-zero value from the launching intent makes initData prefill
     * the form and tells dialogType which category to preselect.
     */
    var id2 = 0
    var price = 0.0
    /**
     * Holds price multiplied by the parsed weight, or 0.0 when the weight field is empty. For
     * example, price 2.5 and weight "4" give 10.0.
     */
    var total_price = 0.0
    var unit: String = ""
    // 避开 Activity.getTitle()
    @get:JvmName("getTitle_2")
    var title: String = ""
    var title2: String = ""
    private var dialog_tips: Dialog? = null
    /**
     * Read from the intent and passed back unchanged in the result. Nothing in this screen
     * modifies it.
     */
    var position_tag = 0

    override fun initView() {}
    override fun handler(msg: Message) {
        // The cast assumes each message carries the reply body as a String. The loading dialog is
        // dismissed before parsing, so it closes even when the reply code is not 1; in that case
        // no picker opens.
        val s = msg.obj as String
        if (msg.what == Config.RECOVERY_TYPE_CODE) {
            loadingDialog!!.dismiss()
            val jsonObject = JSONObject(s)
            if (jsonObject.optInt("code") == 1) {
                val data = jsonObject.optString("data")
                // The anonymous TypeToken keeps the generic element type, so Gson builds a list of
                // TypeInfo objects rather than untyped maps.
                val typeInfo = gson!!.fromJson<ArrayList<TypeInfo>>(
                        data,
                        object : TypeToken<ArrayList<TypeInfo>>() {}.type
                )
                dialogType(typeInfo)
            }
        }
    }

    override fun setContentView(): Int {
        return R.layout.ui_add_edit
    }

    override fun initData() {
        setStatusBar(R.color.white)
        titleBar!!.title = "添加回收品信息"
        this.id = intent.getIntExtra("id", 0)
        this.id2 = intent.getIntExtra("id2", 0)
        this.position_tag = intent.getIntExtra("position_tag", 0)
        // Only a non-zero category id counts as editing an existing entry. Otherwise every field
        // keeps its default and the labels stay as laid out.
        if (id2 != 0) {
            this.title = intent.getStringExtra("title").toString()
            this.title2 = intent.getStringExtra("title2").toString()
            this.unit = intent.getStringExtra("unit").toString()
            this.total_price = intent.getDoubleExtra("totalPrice", 0.0)
            findViewById<MediumTextView>(R.id.text_type).setText(intent.getStringExtra("title2"))
            findViewById<MediumTextView>(R.id.text_unit).setText(intent.getStringExtra("unit"))
            findViewById<MediumTextView>(R.id.text_total_price).setText(intent.getDoubleExtra("totalPrice", 0.0).toString() + "元")
            findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#00B68B"))
            findViewById<MediumEditView>(R.id.text_edit_price).setText(intent.getStringExtra("weight"))
            // Setting price here lets weight edits recompute the total before the picker has ever
            // been opened.
            this.price = intent.getDoubleExtra("price", 0.0)
            findViewById<MediumTextView>(R.id.text_price).setText(intent.getDoubleExtra("price", 0.0).toString() + "/" + intent.getStringExtra("unit"))
        }
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btn_add).setOnClickListener {
            // The empty weight is rejected first, so the category check below only runs once some
            // weight text is present.
            if (findViewById<MediumEditView>(R.id.text_edit_price).text.toString() == "") {
                this.showToastShort("请输入重量")
                return@setOnClickListener
            }
            // id stays 0 until an item in the second list is picked (and is 0 again once another
            // category is chosen), so this blocks submitting with only a category chosen.
            if (id == 0) {
                this.showToastShort("请选择回收品种类")
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtra("id", id)
            intent.putExtra("id2", id2)
            intent.putExtra("weight", findViewById<MediumEditView>(R.id.text_edit_price).text.toString())
            intent.putExtra("totalPrice", total_price)
            intent.putExtra("title", title)
            intent.putExtra("title2", title2)
            intent.putExtra("price", price)
            intent.putExtra("position_tag", position_tag)
            intent.putExtra("unit", unit)
            // The weight goes back as the raw field text, not as a number, while the total and
            // price go back as doubles.
            setResult(333, intent)
            finish()
        }
        // Each tap requests the type list again, so every picker opening works on freshly parsed
        // TypeInfo objects.
        findViewById<RelativeLayout>(R.id.relative_type).setOnClickListener { getType() }
        findViewById<MediumEditView>(R.id.text_edit_price).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                if (findViewById<MediumEditView>(R.id.text_edit_price).text.toString() == "") {
                    findViewById<MediumTextView>(R.id.text_total_price).setText((price * 0).toString() + "元")
                    total_price = 0.0
                    findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#999999"))
                    return
                }
                findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#00B68B"))
                findViewById<MediumTextView>(R.id.text_total_price).setText(floatToString(price * (findViewById<MediumEditView>(R.id.text_edit_price).text.toString().toDoubleOrNull() ?: 0.0)) + "元")
                // The label shows the product through floatToString, but total_price stores the
                // unformatted double.
                total_price = price * (findViewById<MediumEditView>(R.id.text_edit_price).text.toString().toDoubleOrNull() ?: 0.0)
            }
        })
    }

    fun floatToString(num: Double): String {
        return df.format(num)
    }

    private fun getType() {
        val jsonObject = JSONObject()
        jsonObject.put("lng", "")
        jsonObject.put("lat", "")
        // The reply arrives later in handler under RECOVERY_TYPE_CODE, and that path closes the
        // loading dialog shown next.
        HttpUtil.getInstance().postJson(Config.RECOVERY_TYPE_URL, jsonObject.toString(), Config.RECOVERY_TYPE_CODE, Share.getToken(this),
                handler)
        loadingDialog!!.show()
    }

    private fun dialogType(list: ArrayList<TypeInfo>) {
        val view = layoutInflater.inflate(R.layout.dialog_type, null)
        // 对话框
        dialog_tips = AlertDialog.Builder(this).create()
        dialog_tips!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        // show() runs before setContentView so the inflated layout replaces the content the
        // AlertDialog installs when it is shown.
        dialog_tips!!.show()
        dialog_tips!!.setContentView(view)
        dialog_tips!!.setCanceledOnTouchOutside(true) // 点击外部让其消失
        val display = windowManager.defaultDisplay
        val p = dialog_tips!!.window!!.attributes
        // Offsetting y by the display height and widening the window to the display width puts the
        // dialog against the bottom edge at full width.
        p.y = display.height
        p.width = display.width
        dialog_tips!!.window!!.attributes = p

        view.findViewById<View>(R.id.image_dialog_cancel).setOnClickListener { dialog_tips!!.dismiss() }

        //第一个
        var collectList = ArrayList<TypeInfo>()
        view.findViewById<RecyclerView>(R.id.recycler_type1).layoutManager = LinearLayoutManager(this)
        // The adapter starts with an empty list. The real categories reach it through
        // updateDataClear once their status flags are set.
        val adapter1 = TypeAdapter1(this, collectList)
        view.findViewById<RecyclerView>(R.id.recycler_type1).adapter = adapter1
        collectList = list
        // With no category chosen yet, the first one is marked and written into id2 and title.
        // Otherwise the matching category is marked; if none matches, every flag ends up 0 and id2
        // keeps its value.
        if (id2 == 0) {
            for (i in collectList.indices) {
                if (i == 0) {
                    collectList[i].status = 1
                    id2 = collectList[i].id
                    title = collectList[i].title
                } else {
                    collectList[i].status = 0
                }
            }
        } else {
            for (i in collectList.indices) {
                if (collectList[i].id == id2) {
                    collectList[i].status = 1
                    id2 = collectList[i].id
                    title = collectList[i].title
                } else {
                    collectList[i].status = 0
                }
            }
        }
        adapter1.updateDataClear(collectList)
        //第二个
        var collectList1 = ArrayList<TypeInfo.RecycleitemBean>()
        view.findViewById<RecyclerView>(R.id.recycler_type2).layoutManager = LinearLayoutManager(this)
        val adapter2 = TypeAdapter2(this, collectList1)
        // tag holds the index of the category whose items fill the second list. It starts at the
        // selected category (0 if none matches) and changes when a first-list row is clicked.
        var tag = collectList.indexOfFirst { it.id == id2 }.coerceAtLeast(0)
        // The listener reads collectList after its reassignment above, so it edits the same
        // TypeInfo objects the first list shows.
        adapter1.setListener(object : ItemClickListener {
            override fun onItemClick(pos: Int) {
                for (i in collectList.indices) {
                    if (pos == i) {
                        tag = pos
                        collectList[i].status = 1
                        // Tapping the already selected category keeps id, so the loop below
                        // re-marks the chosen item and refreshes title2. Tapping another category
                        // clears id and leaves every item unmarked.
                        if (id2 != collectList[i].id) id = 0
                        id2 = collectList[i].id
                        title = collectList[i].title
                        //重新赋值
                        collectList1 = list[tag].recycleitem
                        if (id == 0) {
                            for (j in collectList1.indices) {
                                collectList1[j].status = 0
                            }
                        } else {
                            for (j in collectList1.indices) {
                                if (collectList1[j].id == id) {
                                    collectList1[j].status = 1
                                    title2 = collectList1[j].title
                                } else {
                                    collectList1[j].status = 0
                                }
                            }
                        }
                        adapter2.updateDataClear(collectList1)
                    } else {
                        collectList[i].status = 0
                    }
                }
                adapter1.notifyDataSetChanged()
            }

            override fun onLongClick(pos: Int) {}
        })
        view.findViewById<RecyclerView>(R.id.recycler_type2).adapter = adapter2
        // The guard keeps an empty reply from indexing list[0]; the second list then stays empty.
        if (list.isNotEmpty()) collectList1 = list[tag].recycleitem
        if (id == 0) {
            for (i in collectList1.indices) {
                collectList1[i].status = 0
            }
        } else {
            for (i in collectList1.indices) {
                if (collectList1[i].id == id) {
                    collectList1[i].status = 1
                    title2 = collectList1[i].title
                } else {
                    collectList1[i].status = 0
                }
            }
        }
        adapter2.updateDataClear(collectList1)
        // Picking an item copies its id, unit, price and title into the fields and labels, then
        // recomputes the total the same way the weight watcher does. For example, price 3.0 with
        // weight "2.5" gives total_price 7.5.
        adapter2.setListener(object : ItemClickListener {
            override fun onItemClick(pos: Int) {
                for (i in collectList1.indices) {
                    if (pos == i) {
                        collectList1[i].status = 1
                        id = collectList1[i].id
                        unit = collectList1[i].unit
                        findViewById<MediumTextView>(R.id.text_type).text = collectList1[i].title

                        title2 = collectList1[i].title
                        findViewById<MediumTextView>(R.id.text_unit).text = unit
                        price = collectList1[i].price
                        findViewById<MediumTextView>(R.id.text_price).text = collectList1[i].price.toString() + "元/" + unit

                        //重新进行数据计算
                        if (findViewById<MediumEditView>(R.id.text_edit_price).text.toString() == "") {
                            findViewById<MediumTextView>(R.id.text_total_price).setText((price * 0).toString() + "元")
                            total_price = 0.0
                            findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#999999"))
                        } else {
                            findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#00B68B"))
                            findViewById<MediumTextView>(R.id.text_total_price).setText(floatToString(price * (findViewById<MediumEditView>(R.id.text_edit_price).text.toString().toDoubleOrNull() ?: 0.0)) + "元")
                            total_price = price * (findViewById<MediumEditView>(R.id.text_edit_price).text.toString().toDoubleOrNull() ?: 0.0)
                        }
                    } else {
                        collectList1[i].status = 0
                    }
                }
                // Only status flags change in this loop, so a full refresh is what redraws the new
                // highlight.
                adapter2.notifyDataSetChanged()
            }

            override fun onLongClick(pos: Int) {}
        })
    }
}
