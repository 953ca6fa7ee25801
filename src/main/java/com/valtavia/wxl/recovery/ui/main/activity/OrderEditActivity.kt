/*
 * Lets the user pick a recycling category and item from server data, enter a weight, and return
 * the result to the calling screen. initData fills the form from the launching intent when it
 * carries a nonzero id2. Tapping the type row calls getType, which posts a request. handler
 * receives the reply and opens the dialogType picker. The picker and the weight watcher both write
 * the shared fields (id, id2, price, unit, titles, total_price). btn_add sends those fields back
 * through setResult.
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
import android.widget.ImageView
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


import org.json.JSONObject

class OrderEditActivity : ProActivity() {
    /**
     * Id of the chosen item in the second column; 0 means none is chosen, and the add button then
     * refuses to finish.
     */
    var id = 0
    /**
     * Id of the chosen category in the first column; a nonzero value in the launching intent puts
     * the screen in edit mode.
     */
    var id2 = 0
    private var dialog_tips: Dialog? = null
    /**
     * Unit price times the entered weight, kept in step by the weight watcher and by item taps,
     * and returned to the caller.
     */
    var total_price = 0.0
    var price = 0.0
    var title = ""
    var title2 = ""
    var unit = ""
    /**
     * Not used on this screen; read from the intent and handed back unchanged in the result.
     */
    var position_tag = 0


    override fun initView() {
    }


    /**
     * Called with the reply to getType. msg.obj is cast to String, so every message routed here
     * must carry a String. Only the type-list request code is handled.
     */
    override fun handler(msg: Message) {
        val result = msg.obj as String
        when (msg.what) {
            Config.RECOVERY_TYPE_CODE -> {
                // The loading dialog shown by getType is dismissed before parsing. If the reply
                // code is not 1, no picker appears.
                loadingDialog!!.dismiss()
                val jsonObject = JSONObject(result)
                if (jsonObject.optInt("code") == 1) {
                    val data = jsonObject.optString("data")
                    // Parses the "data" array into TypeInfo objects; each TypeInfo holds its items
                    // in recycleitem.
                    val typeInfo: ArrayList<TypeInfo> = gson!!.fromJson(data, object : TypeToken<ArrayList<TypeInfo>>() {}.type)
                    dialogType(typeInfo)
                }
            }

        }

    }

    override fun setContentView(): Int {
        return R.layout.ui_add_edit;
    }

    override fun initData() {
        setStatusBar(R.color.white)
        titleBar!!.setTitle("添加回收品信息")
        id = intent.getIntExtra("id", 0)
        id2 = intent.getIntExtra("id2", 0)
        position_tag = intent.getIntExtra("position_tag", 0)
        // A nonzero id2 means an existing entry is being edited, so the labels and weight field
        // are filled from the intent. The price label here uses price + "/" + unit.
        if (id2 != 0) {
            title = intent.getStringExtra("title").toString()
            title2 = intent.getStringExtra("title2").toString()
            unit = intent.getStringExtra("unit").toString()
            total_price = intent.getDoubleExtra("totalPrice", 0.0)
            findViewById<MediumTextView>(R.id.text_type).text = intent.getStringExtra("title2")
            findViewById<MediumTextView>(R.id.text_unit).text = intent.getStringExtra("unit")
            findViewById<MediumTextView>(R.id.text_total_price).text = intent.getDoubleExtra("totalPrice", 0.0).toString() +"元"
            findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#00B68B"))
            findViewById<MediumEditView>(R.id.text_edit_price).setText(intent.getStringExtra("weight"))
            price = intent.getDoubleExtra("price", 0.0)
            findViewById<MediumTextView>(R.id.text_price).text = intent.getDoubleExtra("price", 0.0).toString()+"/"+intent.getStringExtra("unit")
        }
    }

    override fun initListener() {
        findViewById<MediumTextView>(R.id.btn_add).setOnClickListener {
            // Checks run in order: an empty weight is reported before a missing item, so the item
            // check only runs once a weight is present.
            if (findViewById<MediumEditView>(R.id.text_edit_price).text.toString() == "") {
                showToastShort("请输入重量")
            } else if (id == 0) {
                showToastShort("请选择回收品种类")
            } else {
                // Hand the chosen item back to the calling screen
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
                // Sends result code 333 with the intent built above, then closes the screen.
                setResult(333, intent)
                finish()
            }

        }
        findViewById<RelativeLayout>(R.id.relative_type).setOnClickListener {
            getType()
        }
        // Recomputes the total on every edit of the weight field.
        findViewById<MediumEditView>(R.id.text_edit_price).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Empty weight: the label shows price * 0, which is "0.0元", in grey, and
                // total_price is reset. Otherwise the total is price times the parsed weight. For
                // example, price 2.5 and weight "4" give 10.0, formatted by df. Text that does not
                // parse, such as ".", counts as 0.0.
                if (findViewById<MediumEditView>(R.id.text_edit_price).text.toString() == "") {
                    findViewById<MediumTextView>(R.id.text_total_price).text = (price * 0).toString()+"元"
                    total_price = 0.0
                    findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#999999"))
                } else {
                    findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#00B68B"))
                    findViewById<MediumTextView>(R.id.text_total_price).text = floatToString(price * (findViewById<MediumEditView>(R.id.text_edit_price).text.toString().toDoubleOrNull() ?: 0.0))+"元"
                    total_price = price * (findViewById<MediumEditView>(R.id.text_edit_price).text.toString().toDoubleOrNull() ?: 0.0)
                }

            }
        })
    }

    /**
     * Formats an amount with the inherited df formatter.
     */
    fun floatToString(price: Double): String {
        return df.format(price)
    }

    /**
     * Posts a JSON body with empty lng and lat plus the stored token. HttpUtil delivers the reply
     * to handler under RECOVERY_TYPE_CODE, and the loading dialog shown here is closed there.
     */
    private fun getType() {
        val jsonObject = JSONObject()
        jsonObject.put("lng", "")
        jsonObject.put("lat", "")
        HttpUtil.getInstance().postJson(Config.RECOVERY_TYPE_URL, jsonObject.toString(), Config.RECOVERY_TYPE_CODE, Share.getToken(this), handler)
        loadingDialog!!.show()
    }

    // Shows the two-level recycle type picker
    private fun dialogType(list: ArrayList<TypeInfo>) {
        // Index of the category whose items fill the second column. It starts at the chosen
        // category (0 if there is none) and changes when a category is tapped.
        var tag_position = 0
        val view: View = layoutInflater.inflate(R.layout.dialog_type, null)
        dialog_tips = AlertDialog.Builder(this).create()
        dialog_tips!!.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog_tips!!.show()
        dialog_tips!!.setContentView(view)
        dialog_tips!!.setCanceledOnTouchOutside(true)


        val defaultDisplay = windowManager.defaultDisplay

        // Dialog window attributes
        val params = dialog_tips!!.window!!.attributes
        // The window's width is set to the full display width.
        params.y = defaultDisplay.height // dialog position
        params.width = defaultDisplay.width // dialog width

        dialog_tips!!.window!!.attributes = params
        view.findViewById<ImageView>(R.id.image_dialog_cancel).setOnClickListener {
            dialog_tips!!.dismiss()
        }
        // adapter1 starts on an empty list. The real rows are pushed in with updateDataClear once
        // the status flags below are set.
        var list1: ArrayList<TypeInfo> = ArrayList()
        view.findViewById<RecyclerView>(R.id.recycler_type1).layoutManager= LinearLayoutManager(this)
        val adapter1 = TypeAdapter1(this,list1)
        view.findViewById<RecyclerView>(R.id.recycler_type1).adapter=adapter1
        // list1 is the parsed list itself, so status changes here are seen later through
        // list.get(...).
        list1=list
        // With no category chosen, the first one is marked and its id and title are taken.
        // Otherwise the category matching id2 is marked and tag_position moves to it. If none
        // matches, nothing is marked and tag_position stays 0.
        if(id2==0){
            for (i in 0 until list1.size) {
                if (i == 0) {
                    list1[i].status=1
                    id2=list1[i].id
                    title=list1[i].title
                } else {
                    list1[i].status=0
                }
            }
        }else{
            for (i in 0 until list1.size) {
                if (list1[i].id==id2) {
                    list1[i].status=1
                    tag_position=i
                    id2=list1[i].id
                    title=list1[i].title

                } else {
                    list1[i].status=0
                }
            }
        }
        adapter1.updateDataClear(list1)
        var list2: ArrayList<TypeInfo.RecycleitemBean> =ArrayList()
        view.findViewById<RecyclerView>(R.id.recycler_type2).layoutManager= LinearLayoutManager(this)
        val adapter2 = TypeAdapter2(this,list2)
        // Both click listeners read the list1 and list2 variables. When list2 is reassigned below,
        // later item taps index into the new category's items.
        adapter1.setListener(object : ItemClickListener {
            override fun onItemClick(position: Int) {
                for (i in 0 until list1.size) {
                    if (position == i) {
                        tag_position=position
                        list1[i].status=1
                        // Moving to a different category clears the chosen item. The add button
                        // then refuses until an item from the new category is tapped. Tapping the
                        // current category keeps id.
                        if (id2!=list1[i].id) id=0
                        id2=list1[i].id
                        title=list1[i].title
                        // Each category tap rebuilds the second column from that category's items.
                        // The chosen id was dropped above if the category changed.
                        list2=list.get(tag_position).recycleitem
                        // With no item chosen, every item in the column is unmarked. Otherwise
                        // only the item matching id is marked, and its title is copied into
                        // title2.
                        if(id==0){
                            for (j in 0 until list2.size) {
                                list2[j].status=0
                            }
                        }else{
                            for (j in 0 until list2.size) {
                                if (list2[j].id==id) {
                                    list2[j].status=1
                                    title2=list2[j].title
                                } else {
                                    list2[j].status=0
                                }
                            }
                        }
                        adapter2.updateDataClear(list2)
                    } else {
                        list1[i].status=0
                    }
                }
                // The tapped row and the cleared rows are redrawn with the new status flags.
                adapter1.notifyDataSetChanged()
            }

            override fun onLongClick(position: Int) {

            }

        })
        view.findViewById<RecyclerView>(R.id.recycler_type2).adapter=adapter2
        // The second column first shows the chosen category's items.
        if (list.isNotEmpty()) list2=list.get(tag_position).recycleitem
        // Same marking as on a category tap: the item matching id is marked and its title is
        // recorded, and all others are cleared.
        if(id==0){
            for (i in 0 until list2.size) {
                list2[i].status=0
            }
        }else{
            for (i in 0 until list2.size) {
                if (list2[i].id==id) {
                    list2[i].status=1
                    title2=list2[i].title
                } else {
                    list2[i].status=0
                }
            }
        }
        adapter2.updateDataClear(list2)
        adapter2.setListener(object : ItemClickListener {
            // An item tap sets id, unit and price and updates the type, unit and price labels on
            // the screen. The dialog stays open.
            override fun onItemClick(position: Int) {
                for (i in 0 until list2.size) {
                    if (position == i) {
                        list2[i].status=1
                        id=list2[i].id
                        unit=list2[i].unit
                        findViewById<MediumTextView>(R.id.text_type).text=list2[i].title
                        title2=list2[i].title
                        findViewById<MediumTextView>(R.id.text_unit).text=unit
                        price = list2[i].price
                        findViewById<MediumTextView>(R.id.text_price).text = list2[i].price.toString() +"元/"+unit
                        // Recomputes the total with the new price, like the weight watcher. For
                        // example, a weight of "3" and a new price of 1.2 give 3.6. An empty
                        // weight shows "0.0元" in grey.
                        if (findViewById<MediumEditView>(R.id.text_edit_price).text.toString() == "") {
                            findViewById<MediumTextView>(R.id.text_total_price).text = (price * 0).toString()+"元"
                            total_price = 0.0
                            findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#999999"))
                        } else {
                            findViewById<MediumTextView>(R.id.text_total_price).setTextColor(Color.parseColor("#00B68B"))
                            findViewById<MediumTextView>(R.id.text_total_price).text = floatToString(price * (findViewById<MediumEditView>(R.id.text_edit_price).text.toString().toDoubleOrNull() ?: 0.0))+"元"
                            total_price = price * (findViewById<MediumEditView>(R.id.text_edit_price).text.toString().toDoubleOrNull() ?: 0.0)
                        }




                    } else {
                        list2[i].status=0
                    }
                }
                // The whole second column is redrawn so that only the tapped item shows as chosen.
                adapter2.notifyDataSetChanged()
            }

            override fun onLongClick(position: Int) {

            }

        })


    }



}
