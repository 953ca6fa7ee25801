/*
 * Collects a recycling order on one screen: recycle items added or edited in separate editor
 * activities, pictures uploaded one at a time, contact fields and an optional refuse-type choice,
 * then posts them as one JSON order. Server replies come back through handler keyed by Config
 * codes. GET_TYPE_CODE fills the refuse-type rows, UPLOAD_CODE appends a picture to collectList,
 * and POST_ORDER_CODE opens the success screen. Results from the item editors (request 333)
 * rebuild itemList, re-sum all_price and redraw the item rows and refuse-type rows, so the shown
 * total stays in step. The picture grid is rebuilt from collectList after every upload or delete
 * and keeps an add tile while fewer than nine pictures exist.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.info.MessageInfo
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.valtavia.wxl.recovery.weight.RegularTextView
import com.wt.weiutils.image.ImagePagerActivity
import com.wt.weiutils.utils.HttpUtil
import com.wt.weiutils.utils.ImageUtil
import com.wt.weiutils.weight.CustomPop

import java.io.Serializable

import kotlinx.android.synthetic.main.ui_add_order.*

import org.json.JSONArray
import org.json.JSONObject

class AddOrderActivity : ProActivity() {
    /**
     * refuseTypeList holds the refuse types from the server, itemList the added recycle items and
     * collectList the uploaded pictures.
     */
    var refuseTypeList = ArrayList<MessageInfo>()
    var itemList = ArrayList<MessageInfo>()
    var order_number = ""
    /**
     * Rebuilt from collectList on every submit press, so it only holds the pictures present at
     * that moment.
     */
    var images = JSONArray()
    /**
     * Rebuilt from itemList on every submit press. Only each item's id and weight go into it;
     * prices and titles stay on the device.
     */
    var recycle_item = JSONArray()
    var name = ""
    var mobile = ""
    var address = ""
    var notes = ""
    /**
     * Stays 0 until one of the two choice rows is tapped; then it is 1 for the yes row and 2 for
     * the no row. It is sent as it stands.
     */
    var is_refuse = 0
    /**
     * Written by ChooseType from the row whose status is 1. After the type list loads, no row is
     * selected, so the value stays 0 until a row is tapped.
     */
    var refuse_type = 0
    var collectList = ArrayList<MessageInfo>()
    /**
     * Index taken from the tag of the tapped picture tile. A delete uses it to remove that entry.
     */
    var position = 0
    /**
     * Set to 1 when the popup's camera option is picked and 2 for the gallery.
     */
    var chooseCameraOrPhoto = 1
    val picPathList = ArrayList<String>()
    var cameraPath = ""
    /**
     * This field and the ones below it down to price hold the last result from an item editor,
     * before it is copied into a new MessageInfo in itemList.
     */
    var id = 0
    var id2 = 0
    var weight = ""
    var totalPrice = 0.0
    var unit = ""
    /**
     * Renamed on the JVM so the generated getter does not clash with the getTitle() that this
     * class inherits from Activity.
     */
    @get:JvmName("getTitle_2")
    var title = ""
    var title2 = ""
    var position_tag = 0
    var price = 0.0
    /**
     * Created anew by each chooseImage call and dismissed by its own listeners.
     */
    var pop: CustomPop? = null
    /**
     * Sum of totalPrice over itemList, before any refuse deduction. ChooseType subtracts that
     * deduction only when it displays the total.
     */
    var all_price = 0.0

    override fun setContentView(): Int {
        return R.layout.ui_add_order
    }

    override fun initView() {

    }

    /**
     * The add tile is drawn at once. The refuse-type rows appear only after the reply to getType
     * arrives in handler.
     */
    override fun initData() {
        titleBar!!.setTitle("提交回收信息")
        setStatusBar(R.color.white)
        titleBar!!.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        initAdapter()
        getType()
    }

    /**
     * Rebuilds the refuse-type rows from refuseTypeList. The row with status 1 is the selection:
     * refuse_type takes its value and its refuse_price is shown. When that price is positive it is
     * taken off the total, e.g. all_price 120.5 with refuse_price "20" shows "100.50元".
     */
    private fun ChooseType(){
        // Every call starts from empty views with the deduction row hidden. The deduction row is
        // shown again only if the selected row has a positive price.
        hotType.removeAllViews()
        relative_bang.visibility = View.GONE
        for (i in refuseTypeList.indices) {
            val inflaterView =
                LayoutInflater.from(context).inflate(R.layout.item_fenlei, null)
            inflaterView.findViewById<RegularTextView>(R.id.text_type_name).text = refuseTypeList[i].name
            if (refuseTypeList[i].status == 0){
                inflaterView.findViewById<ImageView>(R.id.image_type_choose).setImageResource(R.drawable.choose_not)
            }else{
                // Clicks leave at most one row with status 1, so this branch runs for at most one
                // row.
                refuse_type = refuseTypeList[i].value
                inflaterView.findViewById<ImageView>(R.id.image_type_choose).setImageResource(R.drawable.choose_yes)
                if (refuseTypeList[i].refuse_price == null){
                    text_total_price.text = floatToString(all_price) + "元"
                }else{
                    if (refuseTypeList[i].refuse_price!!.toDouble() > 0){
                        text_bang_price.text = "-￥" + refuseTypeList[i].refuse_price
                        relative_bang.visibility = View.VISIBLE
                        text_total_price.text = floatToString(all_price - refuseTypeList[i].refuse_price!!.toDouble()) + "元"
                    }else{
                        relative_bang.visibility = View.GONE
                        text_total_price.text = floatToString(all_price) + "元"
                    }
                }
            }
            val linear_type_choose = inflaterView.findViewById<LinearLayout>(R.id.linear_type_choose)
            // The row index is kept on the view, and the click listener reads it back to tell
            // which row was tapped.
            linear_type_choose.tag = i
            inflaterView.findViewById<LinearLayout>(R.id.linear_type_choose).setOnClickListener {
                // The tapped row becomes the only selected one. The whole list is then redrawn,
                // which also updates refuse_type and the total.
                for (j in refuseTypeList.indices) {
                    if (j == inflaterView.findViewById<LinearLayout>(R.id.linear_type_choose).tag.toString().toInt()){
                        refuseTypeList[j].status = 1
                    }else{
                        refuseTypeList[j].status = 0
                    }
                }
                ChooseType()
            }
            hotType.addView(inflaterView)
        }
    }

    /**
     * Draws one row per entry of itemList. Tapping a row opens AddEditActivity, filled with that
     * entry's fields, to edit it.
     */
    private fun initItems() {
        flex_second.removeAllViews()
        for (i in itemList.indices) {
            val inflaterView =
                LayoutInflater.from(context).inflate(R.layout.item_add_second, null)
            inflaterView.findViewById<MediumTextView>(R.id.text_name).text = itemList[i].title + " - " + itemList[i].title2
            // totalPrice is added as a Double, so 12.5 shows as 12.5 without a padded second
            // decimal.
            inflaterView.findViewById<MediumTextView>(R.id.text_shishou).text = "合计￥" + itemList[i].totalPrice
            inflaterView.findViewById<MediumTextView>(R.id.text_weight).text = itemList[i].weight + itemList[i].unit
            inflaterView.setOnClickListener(View.OnClickListener {
                val intent = Intent(this, AddEditActivity::class.java)
                intent.putExtra("id",itemList[i].id)
                intent.putExtra("id2",itemList[i].id2)
                intent.putExtra("weight",itemList[i].weight)
                intent.putExtra("totalPrice",itemList[i].totalPrice)
                intent.putExtra("title",itemList[i].title)
                intent.putExtra("title2",itemList[i].title2)
                intent.putExtra("unit",itemList[i].unit)
                intent.putExtra("price",itemList[i].price)
                // The index comes back as position_tag, so the edited item replaces this entry in
                // itemList.
                intent.putExtra("position_tag",i)
                // Uses the same request code as the add button. onActivityResult tells the two
                // apart only through position_tag.
                startActivityForResult(intent, 333)
            })
            flex_second.addView(inflaterView)
        }
    }

    override fun initListener() {
        // A new item starts with both ids 0 and position_tag -1, so its result is appended to
        // itemList.
        relative_add.setOnClickListener(View.OnClickListener {
            val intent = Intent(this, OrderEditActivity::class.java)
            intent.putExtra("id",0)
            intent.putExtra("id2",0)
            intent.putExtra("position_tag",-1)
            startActivityForResult(intent, 333)
        })
        btn_submit.setOnClickListener(View.OnClickListener {
            // Checks run in this order: items, name, address, pictures. The first one that fails
            // shows a toast and stops the submit. Mobile and notes are not checked.
            recycle_item = JSONArray()
            for (i in itemList.indices) {
                val json = JSONObject()
                json.put("id", itemList[i].id)
                json.put("weight", itemList[i].weight)
                recycle_item.put(json)
            }
            if (recycle_item.length() == 0) {
                showToastShort("请添加回收品信息")
                return@OnClickListener
            }
            notes = edit_notes.text.toString()
            name = edit_name.text.toString()
            mobile = edit_mobile.text.toString()
            address = edit_address.text.toString()
            if (name == "") {
                showToastShort("请输入姓名")
                return@OnClickListener
            }
            if (address == "") {
                showToastShort("请输入地址")
                return@OnClickListener
            }
            images = JSONArray()
            for (i in collectList.indices) {
                // unit holds the url returned by the upload, which is the value sent to the
                // server. title holds fullurl, which is used only for display.
                images.put(collectList[i].unit)
            }
            if (images.length() == 0) {
                showToastShort("请上传图片")
                return@OnClickListener
            }
            postFeedback()
        })
        // Shows the refuse-type section and records the yes choice. The no listener below hides
        // the section again, but it leaves refuse_type as it was.
        linear_bang_yes.setOnClickListener(View.OnClickListener {
            relative_fenlei.visibility = View.VISIBLE
            image_bang_not.setImageResource(R.drawable.choose_not)
            image_bang_yes.setImageResource(R.drawable.choose_yes)
            is_refuse = 1
        })
        linear_bang_not.setOnClickListener(View.OnClickListener {
            relative_fenlei.visibility = View.GONE
            image_bang_yes.setImageResource(R.drawable.choose_not)
            image_bang_not.setImageResource(R.drawable.choose_yes)
            is_refuse = 2
        })
    }

    /**
     * Each delete removes the entry at its tile's index and redraws the grid, so the tile tags
     * always match the list indices.
     */
    private fun updatePic() {
        hotSearch.removeAllViews()
        for (i in collectList.indices) {
            val inflaterView =
                LayoutInflater.from(context).inflate(R.layout.item_published_grida, null)
            val imageView = inflaterView.findViewById<ImageView>(R.id.item_grida_image)
            val delete_img = inflaterView.findViewById<ImageView>(R.id.item_grida_delete)
            if (!isDestroyed) {
                ImageUtil.getInstance().loadRoundCircleImage(context, imageView, collectList[i].title)
            }
            delete_img.visibility = View.VISIBLE
            delete_img.tag = i
            delete_img.setOnClickListener(View.OnClickListener { v ->
                position = v.tag as Int
                collectList.removeAt(position)
                updatePic()
            })
            hotSearch.addView(inflaterView)
        }
        text_count.text = collectList.size.toString() + "/9"
        // The add tile is drawn only below nine pictures, so a full grid offers no further
        // picking.
        if (collectList.size < 9) {
            val inflaterView =
                LayoutInflater.from(context).inflate(R.layout.item_published_grida, null)
            val imageView = inflaterView.findViewById<ImageView>(R.id.item_grida_image)
            val delete_img = inflaterView.findViewById<ImageView>(R.id.item_grida_delete)
            inflaterView.tag = position
            // Index of the last picture, or -1 when there are none. A tap copies it into position.
            imageView.tag = collectList.size - 1
            imageView.setImageResource(R.drawable.image_add)
            imageView.setOnClickListener(View.OnClickListener { v ->
                position = v.tag as Int
                // The popup checks permissions again for whichever option is picked.
                checkPhotoPremission()
                chooseImage()
            })
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            delete_img.visibility = View.GONE
            hotSearch.addView(inflaterView)
        }
    }

    /**
     * Draws the same add tile as the end of updatePic. It is used once, before any picture exists,
     * and updatePic replaces it after the first upload.
     */
    private fun initAdapter() {
        val inflaterView =
            LayoutInflater.from(context).inflate(R.layout.item_published_grida, null)
        val imageView = inflaterView.findViewById<ImageView>(R.id.item_grida_image)
        val delete_img = inflaterView.findViewById<ImageView>(R.id.item_grida_delete)
        inflaterView.tag = position
        imageView.tag = collectList.size - 1
        imageView.setImageResource(R.drawable.image_add)
        imageView.setOnClickListener(View.OnClickListener { v ->
            position = v.tag as Int
            checkPhotoPremission()
            chooseImage()
        })
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        delete_img.visibility = View.GONE
        hotSearch.addView(inflaterView)
    }

    /**
     * msg.obj is cast to String and parsed as JSON. A code of 1 in the reply means success. Each
     * branch first dismisses the loading dialog shown by the matching request.
     */
    override fun handler(msg: Message) {
        val response = msg.obj as String
        when (msg.what) {
            Config.POST_ORDER_CODE -> {
                loadingDialog!!.dismiss()
                val obj = JSONObject(response)
                // On success this opens the success screen with the order number and finishes. The
                // server's msg is toasted whether or not the submit succeeded.
                if (obj.optInt("code") == 1){
                    val data = obj.optJSONObject("data")
                    //单号
                    val order_number = data!!.optString("order_number")
                    val intent = Intent(this, SuccessActivity::class.java)
                    intent.putExtra("order_number",order_number)
                    startActivity(intent)
                    finish()
                }
                showToastShort(obj.optString("msg"))
            }
            // Each uploaded file gets its own reply, so a multi-picture selection adds its
            // pictures one by one, each followed by a grid redraw.
            Config.UPLOAD_CODE -> {
                loadingDialog!!.dismiss()
                val resObj = JSONObject(response)
                val retCode = resObj.optInt("code")
                if (retCode == 1) {
                    val data = resObj.getJSONObject("data")
                    val fullurl = data.optString("fullurl")
                    val url = data.optString("url")
                    val messageInfo = MessageInfo()
                    messageInfo.unit = url
                    messageInfo.title = fullurl
                    collectList.add(messageInfo)
                    updatePic()
                    showToastShort("上传成功")
                } else {
                    showToastShort("请重新上传")
                }
            }
            Config.GET_TYPE_CODE -> {
                loadingDialog!!.dismiss()
                val json = JSONObject(response)
                if (json.optInt("code") == 1){
                    val data = json.optJSONObject("data")
                    val refuse_type = data!!.getString("refuse_type")
                    refuseTypeList = gson!!.fromJson<ArrayList<MessageInfo>>(
                        refuse_type,
                        object : TypeToken<ArrayList<MessageInfo>>() {}.type
                    )
                    // Every status is reset to 0, so no row starts selected and ChooseType shows
                    // the total with no deduction.
                    for (j in refuseTypeList.indices) {
                        refuseTypeList[j].status = 0
                    }
                    ChooseType()
                }
            }
        }
    }

    /**
     * Sends whatever images and recycle_item hold. The submit listener rebuilds and checks both
     * before calling this.
     */
    private fun postFeedback() {
        val json = JSONObject()
        json.put("images", images)
        json.put("notes", notes)
        json.put("address", address)
        json.put("mobile", mobile)
        json.put("name", name)
        json.put("is_refuse", is_refuse)
        json.put("refuse_type", refuse_type)
        json.put("recycle_item", recycle_item)
        //提交回收单
        HttpUtil.getInstance().postJson(
            Config.POST_ORDER_URL,
            json.toString(),
            Config.POST_ORDER_CODE,
            Share.getToken(this),
            handler
        )
        loadingDialog!!.show()
    }

    /**
     * Sends an empty JSON body. The reply fills refuseTypeList under GET_TYPE_CODE.
     */
    private fun getType() {
        val json = JSONObject()
        HttpUtil.getInstance().postJson(
            Config.GET_TYPE_URL,
            json.toString(),
            Config.GET_TYPE_CODE,
            Share.getToken(this),
            handler
        )
        loadingDialog!!.show()
    }

    /**
     * 图片浏览
     * @param position
     * @param urls2
     */
    protected fun imageBrower(position: Int, urls2: ArrayList<String>) {
        val intent = Intent(context, ImagePagerActivity::class.java)
        intent.putExtra("image_urls", urls2 as Serializable)
        intent.putExtra("image_index", position)
        startActivity(intent)
    }

    /**
     * Dims the window to 0.6 alpha and shows the camera or gallery popup. The popup is dismissed
     * as soon as a picker opens. If permission has to be asked for, the popup stays open.
     */
    private fun chooseImage() {
        picPathList.clear()
        cameraPath = ""
        pop = CustomPop(this)
        setAlpha(0.6f)
        pop!!.show(object : CustomPop.OnCheckListener {
            override fun onCamera() {
                chooseCameraOrPhoto = 1
                if (checkCameraPremission()) {
                    PictureSelector.create(this@AddOrderActivity)
                        .openCamera(PictureMimeType.ofImage())
                        .compress(true)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                    pop!!.dismiss()
                } else {
                    ActivityCompat.requestPermissions(
                        this@AddOrderActivity,
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        CustomPop.CAMERA_PERMISSION_CODE
                    )
                }
            }

            override fun onPhoto() {
                chooseCameraOrPhoto = 2
                if (checkPhotoPremission()) {
                    PictureSelector.create(this@AddOrderActivity)
                        .openGallery(PictureMimeType.ofImage())
                        .minSelectNum(1)
                        .maxSelectNum(9 - collectList.size)
                        .previewImage(true)
                        .selectionMode(PictureConfig.MULTIPLE)
                        .isCamera(true)
                        .enableCrop(false)
                        .compress(true)
                        .glideOverride(160, 160)
                        .withAspectRatio(1, 1)
                        .rotateEnabled(false)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                    pop!!.dismiss()
                } else {
                    ActivityCompat.requestPermissions(
                        this@AddOrderActivity,
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        CustomPop.PHOTO_PERMISSION_CODE
                    )
                }
            }

            // Only this path sets the window alpha back to 1.
            override fun onClose() {
                pop!!.dismiss()
                setAlpha(1f)
            }
        })
    }

    /**
     * Opens the requested picker again once the permission result arrives. The camera request
     * needs three grant results and the gallery request needs two. After a grant, the gallery
     * opens in single-select mode without preview.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CustomPop.CAMERA_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofImage())
                    .compress(true)
                    .forResult(PictureConfig.CHOOSE_REQUEST);
            }
        } else if (requestCode == CustomPop.PHOTO_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .minSelectNum(1)
                    .maxSelectNum(9 - collectList.size)
                    .previewImage(false)
                    .selectionMode(PictureConfig.SINGLE)
                    .isCamera(true)
                    .enableCrop(false)
                    .compress(true)
                    .glideOverride(160, 160)
                    .withAspectRatio(1, 1)
                    .rotateEnabled(false)
                    .forResult(PictureConfig.CHOOSE_REQUEST);
            }
        }
    }

    /**
     * Both pickers return under CHOOSE_REQUEST. Each compressed path is uploaded separately, and
     * its reply is handled under UPLOAD_CODE.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 选择图片
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            val localMedia = PictureSelector.obtainMultipleResult(data)
            Log.i("toby", "path---------->" + localMedia[0].compressPath)
            for (i in localMedia.indices) {
                HttpUtil.getInstance().postImageOneNoProgress(
                    Config.UPLOAD_IMAGE_URL,
                    localMedia[i].compressPath,
                    Share.getToken(this),
                    Config.UPLOAD_CODE,
                    handler
                )
                // Runs once per file, so the dialog is shown again for each upload.
                loadingDialog!!.show()
            }
        }
        // Checks only that data is present, not resultCode. An editor that returns without data
        // leaves itemList unchanged.
        if (requestCode == 333 && data != null) {
            // Reset here and re-summed below from the updated itemList.
            all_price = 0.0
            id = data.getIntExtra("id", 0)
            id2 = data.getIntExtra("id2", 0)
            // Both money values are passed through df.format and parsed back to Double before they
            // are stored.
            totalPrice = df.format(data.getDoubleExtra("totalPrice", 0.0)).toDouble()
            weight = data.getStringExtra("weight").toString()
            unit = data.getStringExtra("unit").toString()
            title = data.getStringExtra("title").toString()
            title2 = data.getStringExtra("title2").toString()
            // -1 appends a new item. Any other value overwrites the entry at that index, so it
            // must be a valid index into itemList.
            position_tag = data.getIntExtra("position_tag", 0)
            price = df.format(data.getDoubleExtra("price", 0.0)).toDouble()
            if (position_tag == -1){
                val info = MessageInfo()
                info.id = id
                info.id2 = id2
                info.totalPrice = totalPrice
                info.weight = weight
                info.title2 = title2
                info.unit = unit
                info.title = title
                info.price = price
                itemList.add(info)
            }else{
                val info = MessageInfo()
                info.id = id
                info.id2 = id2
                info.totalPrice = totalPrice
                info.weight = weight
                info.title2 = title2
                info.unit = unit
                info.price = price
                info.title = title
                itemList[position_tag] = info
            }
            // The branch for 0.0 gives the same result as plain addition, e.g. items of 30.0 and
            // 45.5 give 75.5.
            for (j in itemList.indices) {
                if (all_price == 0.0){
                    all_price = itemList[j].totalPrice
                }else{
                    all_price += itemList[j].totalPrice
                }
            }
            // The item rows and the refuse choice are shown only while at least one item exists.
            if (itemList.size > 0){
                linear_have.visibility = View.VISIBLE
                relative_bang_dai.visibility = View.VISIBLE
            }else{
                relative_bang_dai.visibility= View.GONE
                linear_have.visibility = View.GONE
            }
            text_total_price.text = floatToString(all_price) + "元"
            // Redrawn so that a chosen refuse type's deduction is taken off the new total.
            ChooseType()
            initItems()
        }
    }

    /**
     * Every total written to text_total_price goes through this method.
     */
    fun floatToString(number: Double): String {
        return df.format(number)
    }
}
