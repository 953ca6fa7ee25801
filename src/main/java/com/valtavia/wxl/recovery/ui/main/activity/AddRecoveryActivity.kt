/*
 * Collects the recovery details for one order and submits them. It gathers refuse-type choices,
 * recycle items, photos and a yes/no answer. On start, initData requests the refuse types, and the
 * response handler draws them with ChooseType. Items are added or edited through AddEditActivity
 * under request code 333, and each result rebuilds itemList, all_price and both row lists. Picked
 * photos are uploaded one by one, and each success adds an entry to collectList and redraws the
 * photo grid. On submit, recycle_item and images are rebuilt from itemList and collectList before
 * postFeedback sends them, and the handler routes every response by its request code.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.reflect.TypeToken
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config.Companion.GET_TYPE_CODE
import com.valtavia.wxl.recovery.base.Config.Companion.GET_TYPE_URL
import com.valtavia.wxl.recovery.base.Config.Companion.RECOVERY_SURE_CODE
import com.valtavia.wxl.recovery.base.Config.Companion.RECOVERY_SURE_URL
import com.valtavia.wxl.recovery.base.Config.Companion.UPLOAD_CODE
import com.valtavia.wxl.recovery.base.Config.Companion.UPLOAD_IMAGE_URL
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.base.Share.Companion.getToken
import com.valtavia.wxl.recovery.info.MessageInfo
import com.wt.weiutils.image.ImagePagerActivity
import com.wt.weiutils.utils.AppManager
import com.wt.weiutils.utils.HttpUtil
import com.wt.weiutils.utils.ImageUtil
import com.wt.weiutils.weight.CustomPop

import java.io.Serializable

import kotlinx.android.synthetic.main.item_add_second.view.*
import kotlinx.android.synthetic.main.item_fenlei.view.*
import kotlinx.android.synthetic.main.ui_add_recovery.*

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen for submitting the recovered items and photos of one order, with all server replies
 * arriving in handler.
 */
class AddRecoveryActivity : ProActivity() {
    override fun initView() {
    }

    override fun setContentView(): Int {
        return R.layout.ui_add_recovery
    }

    /**
     * Camera-or-gallery popup, created anew on each chooseImage call.
     */
    var pop: CustomPop? = null
    /**
     * Index read from the tag of the last tapped photo tile or delete button.
     */
    var position = 0
    /**
     * Row index returned by AddEditActivity, where -1 means a new item to append.
     */
    var position_tag = 0
    /**
     * Refuse types from the server, where status 1 marks the selected entry and 0 the rest.
     */
    var refuseTypeList = ArrayList<MessageInfo>()
    var order_number = ""
    /**
     * Value of the selected refuse type, sent on submit and left at 0 until a type is selected.
     */
    var refuse_type = 0
    /**
     * Recycle items in display order, and the source of recycle_item and all_price.
     */
    var itemList = ArrayList<MessageInfo>()
    /**
     * Uploaded image paths sent on submit, rebuilt from collectList each time submit is tapped.
     */
    var images = JSONArray()
    var recycle_item = JSONArray()
    /**
     * Uploaded photos, each stored with unit as the server url that is submitted and title as the
     * fullurl that is shown.
     */
    var collectList = ArrayList<MessageInfo>()
    /**
     * Set to 1 by the camera option and 2 by the gallery option in chooseImage.
     */
    var chooseCameraOrPhoto = 1
    val picPathList = ArrayList<String>()
    var cameraPath = ""
    /**
     * Answer sent as is_refuse, 0 until tapped, then 1 for the yes row and 2 for the no row.
     */
    var is_refuse = 0


    override fun initData() {
        titleBar!!.setTitle("提交回收信息")
        setStatusBar(R.color.white)
        // If the extra is absent, toString turns the null into the text "null".
        order_number = intent.getStringExtra("order_number").toString()
        titleBar!!.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        // initAdapter draws the lone add tile first, because updatePic runs only after an upload.
        initAdapter()
        // The reply lands in handler under GET_TYPE_CODE, which fills refuseTypeList and calls
        // ChooseType.
        getType()
    }


    /**
     * Rebuilds the refuse-type rows from refuseTypeList. A tap marks only the tapped index with status
     * 1, then rebuilds the rows. The selected entry sets refuse_type and the displayed total. If
     * no entry is selected, neither refuse_type nor the total text is touched.
     */
    private fun ChooseType() {
        hotType.removeAllViews()
        // The rebate row is hidden first. Only a selected entry with a positive refuse_price
        // shows it again.
        relative_bang.visibility = View.GONE
        // The click handler and the type reply leave at most one entry with status 1, so
        // refuse_type gets a single value.
        for (i in refuseTypeList.indices) {
            val flexView = LayoutInflater.from(context).inflate(R.layout.item_fenlei, null)
            flexView.text_type_name.text = refuseTypeList[i].name
            if (refuseTypeList[i].status == 0) {
                flexView.image_type_choose.setImageResource(R.drawable.choose_not)
            } else {
                refuse_type = refuseTypeList[i].value
                flexView.image_type_choose.setImageResource(R.drawable.choose_yes)
                if (refuseTypeList[i].refuse_price != null) {
                    if (refuseTypeList[i].refuse_price!!.toDouble() > 0) {
                        text_bang_price.text = "-￥" + refuseTypeList[i].refuse_price
                        relative_bang.visibility = View.VISIBLE
                        // For example, all_price 42.5 with refuse_price 2.5 shows 40.0 through
                        // floatToString, with the deduction row shown.
                        text_total_price.text =
                            floatToString(all_price - refuseTypeList[i].refuse_price!!.toDouble()) + "元"
                    } else {
                        relative_bang.visibility = View.GONE
                        text_total_price.text = floatToString(all_price) + "元"
                    }
                } else {
                    text_total_price.text = floatToString(all_price) + "元"
                }
            }
            // The index is kept in the tag and read back as text in the click, so each row knows
            // its own position.
            flexView.linear_type_choose.tag = i
            flexView.linear_type_choose.setOnClickListener {
                for (j in refuseTypeList.indices) {
                    if (j == flexView.linear_type_choose.tag.toString().toInt()) {
                        refuseTypeList[j].status = 1
                    } else {
                        refuseTypeList[j].status = 0
                    }
                }
                // Redrawing applies the new selection, which updates refuse_type and the total
                // text.
                ChooseType()
            }
            hotType.addView(flexView)
        }
    }


    /**
     * These fields hold the last values read from AddEditActivity before they are copied into a
     * MessageInfo.
     */
    var totalPrice = 0.0
    var weight = ""
    var id = 0
    var id2 = 0
    var price = 0.0
    var unit = ""
    var title = ""
    var title2 = ""
    /**
     * Sum of totalPrice over itemList, recomputed in onActivityResult and shown before any refuse
     * deduction.
     */
    var all_price = 0.0
    /**
     * Redraws one row per itemList entry, showing titles, weight with unit, and the row total.
     */
    private fun initItems() {
        flex_second.removeAllViews()
        for (i in itemList.indices) {
            val flexView = LayoutInflater.from(context).inflate(R.layout.item_add_second, null)
            flexView.text_name.text = itemList[i].title + " - " + itemList[i].title2
            flexView.text_shishou.text = "合计￥" + itemList[i].totalPrice
            flexView.text_weight.text = itemList[i].weight + itemList[i].unit
            // Tapping a row sends its current values and its index as position_tag, so the result
            // replaces that same entry.
            flexView.setOnClickListener {
                val intent = Intent(this, AddEditActivity::class.java)
                intent.putExtra("id", itemList[i].id)
                intent.putExtra("id2", itemList[i].id2)
                intent.putExtra("weight", itemList[i].weight)
                intent.putExtra("totalPrice", itemList[i].totalPrice)
                intent.putExtra("title", itemList[i].title)
                intent.putExtra("title2", itemList[i].title2)
                intent.putExtra("unit", itemList[i].unit)
                intent.putExtra("price", itemList[i].price)
                intent.putExtra("position_tag", i)
                startActivityForResult(intent, 333)
            }
            flex_second.addView(flexView)
        }
    }

    /**
     * Sends the payload built by the submit click, so images and recycle_item must be rebuilt just
     * before this call.
     */
    private fun postFeedback() {
        val json = JSONObject()
        json.put("order_number", order_number)
        json.put("images", images)
        json.put("is_refuse", is_refuse)
        json.put("refuse_type", refuse_type)
        json.put("recycle_item", recycle_item)
        HttpUtil.getInstance()
            .postJson(RECOVERY_SURE_URL, json.toString(), RECOVERY_SURE_CODE, Share.getToken(this), handler)
        // The dialog is dismissed when the reply arrives under RECOVERY_SURE_CODE.
        loadingDialog!!.show()
    }


    private fun getType() {
        val json = JSONObject()
        // The request body is an empty JSON object.
        HttpUtil.getInstance().postJson(GET_TYPE_URL, json.toString(), GET_TYPE_CODE, Share.getToken(this), handler)
        loadingDialog!!.show()
    }

    override fun initListener() {
        // id and id2 of 0 with position_tag -1 start a blank edit whose result is appended to
        // itemList.
        relative_add.setOnClickListener {
            val intent = Intent(this, AddEditActivity::class.java)
            intent.putExtra("id", 0)
            intent.putExtra("id2", 0)
            intent.putExtra("position_tag", -1)
            startActivityForResult(intent, 333)
        }
        // Items are checked before images, so with both empty only the item toast shows. For
        // example, 2 items and 3 photos give 2 {id, weight} objects and 3 url strings.
        btn_submit.setOnClickListener {
            recycle_item = JSONArray()
            for (j in itemList.indices) {
                val jsonobject = JSONObject()
                jsonobject.put("id", itemList[j].id)
                jsonobject.put("weight", itemList[j].weight)
                recycle_item.put(jsonobject)
            }
            if (recycle_item.length() == 0) {
                showToastShort("请添加回收品信息")
                return@setOnClickListener
            }
            images = JSONArray()
            for (j in collectList.indices) {
                images.put(collectList[j].unit)
            }
            if (images.length() == 0) {
                showToastShort("请上传图片")
                return@setOnClickListener
            }
            postFeedback()
        }
        // Choosing yes shows relative_fenlei and swaps the two check images.
        linear_bang_yes.setOnClickListener {
            relative_fenlei.visibility = View.VISIBLE
            image_bang_not.setImageResource(R.drawable.choose_not)
            image_bang_yes.setImageResource(R.drawable.choose_yes)
            is_refuse = 1
        }
        // Choosing no hides relative_fenlei again, and refuse_type keeps whatever was set before.
        linear_bang_not.setOnClickListener {
            relative_fenlei.visibility = View.GONE
            image_bang_yes.setImageResource(R.drawable.choose_not)
            image_bang_not.setImageResource(R.drawable.choose_yes)
            is_refuse = 2
        }

    }


    /**
     * Rebuilds the photo grid from collectList, so tiles and their delete tags are renumbered
     * after each change.
     */
    private fun updatePic() {
        hotSearch.removeAllViews()
        for (i in collectList.indices) {
            val grid = LayoutInflater.from(context).inflate(R.layout.item_published_grida, null)
            val image = grid.findViewById<ImageView>(R.id.item_grida_image)
            val pic_delete = grid.findViewById<ImageView>(R.id.item_grida_delete)
            // Uploads finish asynchronously, so the image load is skipped once the activity is
            // destroyed.
            if (!isDestroyed) {
                ImageUtil.getInstance().loadRoundCircleImage(context, image, collectList[i].title)
            }
            pic_delete.visibility = View.VISIBLE
            pic_delete.tag = i
            pic_delete.setOnClickListener {
                position = it.tag as Int
                // Removing and then redrawing keeps each remaining delete tag equal to its list
                // index.
                collectList.removeAt(position)
                updatePic()
            }
            hotSearch.addView(grid)
        }
        // The count and the add tile both use a cap of 9, which matches the gallery limit of 9 -
        // collectList.size.
        text_count.text = collectList.size.toString() + "/9"
        if (collectList.size < 9) {
            val grid2 = LayoutInflater.from(context).inflate(R.layout.item_published_grida, null)
            val item_grida_image2 = grid2.findViewById<ImageView>(R.id.item_grida_image)
            val pic_delete2 = grid2.findViewById<ImageView>(R.id.item_grida_delete)
            grid2.tag = position
            item_grida_image2.tag = collectList.size - 1
            item_grida_image2.setImageResource(R.drawable.image_add)
            item_grida_image2.setOnClickListener {
                position = it.tag as Int
                // Its result is not used here, and the popup callbacks check the permission again
                // before opening the picker.
                checkPhotoPremission()
                chooseImage()
            }
            item_grida_image2.scaleType = ImageView.ScaleType.FIT_XY
            pic_delete2.visibility = View.GONE
            hotSearch.addView(grid2)
        }
    }

    /**
     * Draws only the add tile for the empty grid at start, with its image tag at -1 because
     * collectList is empty.
     */
    private fun initAdapter() {
        val grid = LayoutInflater.from(context).inflate(R.layout.item_published_grida, null)
        val item_grida_image = grid.findViewById<ImageView>(R.id.item_grida_image)
        val pic_delete = grid.findViewById<ImageView>(R.id.item_grida_delete)
        grid.tag = position
        item_grida_image.tag = collectList.size - 1
        item_grida_image.setImageResource(R.drawable.image_add)
        item_grida_image.setOnClickListener {
            position = it.tag as Int
            checkPhotoPremission()
            chooseImage()
        }
        item_grida_image.scaleType = ImageView.ScaleType.FIT_XY
        pic_delete.visibility = View.GONE
        hotSearch.addView(grid)
    }

    /**
     * Every reply body is cast to String and dispatched on msg.what, the code passed when the
     * request was made.
     */
    override fun handler(msg: Message) {
        val response_body: String = msg.obj as String
        val json: JSONObject
        when (msg.what) {
            // A code of 1 adds one photo, with fullurl for display and url for submission. Any
            // other code only shows a toast.
            UPLOAD_CODE -> {
                loadingDialog!!.dismiss()
                json = JSONObject(response_body)
                val code = json.optInt("code")
                if (code == 1) {
                    val data = json.getJSONObject("data")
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
            // On success, NotArrivedActivity is closed, SuccessActivity opens with the same
            // order_number, and this screen finishes. The server msg toast shows in both cases.
            RECOVERY_SURE_CODE -> {
                loadingDialog!!.dismiss()
                json = JSONObject(response_body)
                val code = json.optInt("code")
                if (code == 1) {
                    AppManager.getInstance().finishActivity(NotArrivedActivity::class.java)
                    val intent = Intent(this, SuccessActivity::class.java)
                    intent.putExtra("order_number", order_number)
                    startActivity(intent)
                    finish()
                }
                val msg = json.optString("msg")
                showToastShort(msg)
            }
            GET_TYPE_CODE -> {
                loadingDialog!!.dismiss()
                json = JSONObject(response_body)
                val code = json.optInt("code")
                // Without code 1 nothing is drawn, and the dialog is still dismissed above.
                if (code == 1) {
                    val data = json.optJSONObject("data")
                    // refuse_type arrives as JSON text and is parsed by gson into MessageInfo
                    // entries.
                    val result = data!!.getString("refuse_type")
                    refuseTypeList = gson!!.fromJson(result,
                        object : TypeToken<ArrayList<MessageInfo>>() {}.type)
                    // Statuses are reset so no type starts selected and refuse_type stays
                    // unchanged until a tap.
                    for (i in refuseTypeList.indices) {
                        refuseTypeList[i].status = 0
                    }
                    ChooseType()
                }
            }
        }
    }

    /**
     * Opens the image pager with the url list and the index of the image to show first.
     */
    protected fun imageBrower(position: Int, urls2: ArrayList<String>) {
        val intent = Intent(context, ImagePagerActivity::class.java)

        intent.putExtra("image_urls", urls2 as Serializable)
        intent.putExtra("image_index", position)
        startActivity(intent)
    }

    /**
     * Resets the picked paths and shows the popup with the window dimmed to 0.6. Only onClose
     * restores full alpha.
     */
    private fun chooseImage() {
        picPathList.clear()
        cameraPath = ""
        pop = CustomPop(this@AddRecoveryActivity)
        setAlpha(0.6f)
        pop!!.show(object : CustomPop.OnCheckListener {
            override fun onCamera() {
                chooseCameraOrPhoto = 1
                // Without permission, the popup stays open and the camera launch is retried in
                // onRequestPermissionsResult under CAMERA_PERMISSION_CODE.
                if (checkCameraPremission()) {
                    PictureSelector.create(this@AddRecoveryActivity)
                        .openCamera(PictureMimeType.ofImage()).compress(true)
                        .forResult(PictureConfig.CHOOSE_REQUEST)
                    pop!!.dismiss()
                } else {
                    ActivityCompat.requestPermissions(this@AddRecoveryActivity,
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE), CustomPop.CAMERA_PERMISSION_CODE)
                }
            }

            override fun onPhoto() {
                chooseCameraOrPhoto = 2
                if (checkPhotoPremission()) {
                    PictureSelector.create(this@AddRecoveryActivity)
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
                        .forResult(PictureConfig.CHOOSE_REQUEST)
                    pop!!.dismiss()
                } else {
                    // The grant is handled in onRequestPermissionsResult under
                    // PHOTO_PERMISSION_CODE.
                    ActivityCompat.requestPermissions(this@AddRecoveryActivity,
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE), CustomPop.PHOTO_PERMISSION_CODE)
                }
            }

            override fun onClose() {
                pop!!.dismiss()
                setAlpha(1f)
            }
        })

    }


    /**
     * Resumes the picker that was blocked by the permission request, but only when every
     * permission in that request was granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CustomPop.CAMERA_PERMISSION_CODE) {
            // The camera request asked for three permissions, so three results are checked in the
            // order they were requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofImage())
                    .compress(true)
                    .forResult(PictureConfig.CHOOSE_REQUEST)
            }
        } else if (requestCode == CustomPop.PHOTO_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, the gallery opens in single-select mode without preview, using
                // the same 9 - collectList.size limit.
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
                    .forResult(PictureConfig.CHOOSE_REQUEST)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each picked image is uploaded separately under UPLOAD_CODE. For example, 3 images make 3
        // uploads and 3 handler calls that each add one tile.
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            val pictureList = PictureSelector.obtainMultipleResult(data)
            Log.i("morgan", "path---------->" + pictureList[0].compressPath)
            for (i in pictureList.indices) {
                HttpUtil.getInstance().postImageOneNoProgress(UPLOAD_IMAGE_URL, pictureList[i].compressPath,
                    Share.getToken(this), UPLOAD_CODE,
                    handler)
                loadingDialog!!.show()
            }
        }
        // Item added (position_tag == -1) or edited in AddEditActivity
        if (requestCode == 333) {
            // resultCode is not checked for 333, so any returned Intent is applied, while a null
            // one leaves everything unchanged.
            if (data != null) {
                // The total is rebuilt from scratch after every add or edit, so it always equals
                // the sum of itemList, e.g. 12.5 + 30.0 gives 42.5.
                all_price = 0.0
                id = data.getIntExtra("id", 0)
                id2 = data.getIntExtra("id2", 0)
                // Prices are passed through df and parsed back to Double, so stored values match
                // the displayed format.
                totalPrice = df.format(data.getDoubleExtra("totalPrice", 0.0)).toDouble()
                weight = data.getStringExtra("weight").toString()
                unit = data.getStringExtra("unit").toString()
                title = data.getStringExtra("title").toString()
                title2 = data.getStringExtra("title2").toString()
                // position_tag defaults to 0 when absent, which would replace the first row.
                position_tag = data.getIntExtra("position_tag", 0)
                price = df.format(data.getDoubleExtra("price", 0.0)).toDouble()
                if (position_tag == -1) {
                    val messageInfo = MessageInfo()
                    messageInfo.id = id
                    messageInfo.id2 = id2
                    messageInfo.totalPrice = totalPrice
                    messageInfo.weight = weight
                    messageInfo.title2 = title2
                    messageInfo.unit = unit
                    messageInfo.title = title
                    messageInfo.price = price
                    itemList.add(messageInfo)
                } else {
                    val messageInfo = MessageInfo()
                    messageInfo.id = id
                    messageInfo.id2 = id2
                    messageInfo.totalPrice = totalPrice
                    messageInfo.weight = weight
                    messageInfo.title2 = title2
                    messageInfo.unit = unit
                    messageInfo.price = price
                    messageInfo.title = title
                    itemList[position_tag] = messageInfo
                }
                for (i in itemList.indices) {
                    // Both branches produce the running sum, because assigning the first value to
                    // 0.0 equals adding it.
                    if (all_price == 0.0) {
                        all_price = itemList[i].totalPrice
                    } else {
                        all_price += itemList[i].totalPrice
                    }
                }
                // The item rows and the refuse-choice section are shown only while at least one
                // item exists.
                if (itemList.size > 0) {
                    linear_have.visibility = View.VISIBLE
                    relative_bang_dai.visibility = View.VISIBLE
                } else {
                    relative_bang_dai.visibility = View.GONE
                    linear_have.visibility = View.GONE
                }
                text_total_price.text = floatToString(all_price) + "元"
                // Redrawn so that a chosen refuse type's deduction is taken off the new total.
                ChooseType()
                // Row views are redrawn last so that taps carry indices that match the updated
                // itemList.
                initItems()
            }
        }
    }

    /**
     * Formats through the inherited df and is used for the total text in ChooseType and
     * onActivityResult.
     */
    fun floatToString(value: Double): String {
        return df.format(value)
    }


}
