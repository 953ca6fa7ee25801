/*
 * Runs the settings screen: it loads and shows the user's avatar, lets the user replace it, and
 * links to other screens and to logout. Replacing the avatar is a chain of calls. Tapping the head
 * image opens CustomPop, and the camera or gallery choice either launches PictureSelector or first
 * requests permissions. The picker result reaches onActivityResult, which uploads the compressed
 * file. handler's UPLOAD_CODE branch then keeps the returned url and calls postHead, whose reply
 * comes back as message 99. Each request shows loadingDialog, and the matching handler branch
 * dismisses it.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.Manifest
import android.content.Intent
import android.os.Message
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.core.app.ActivityCompat
import androidx.core.content.PermissionChecker

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.ui.login.LoginActivity
import com.valtavia.wxl.recovery.ui.login.WebViewActivity
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.wt.weiutils.utils.AppManager
import com.wt.weiutils.utils.HttpUtil
import com.wt.weiutils.utils.ImageUtil
import com.wt.weiutils.weight.CustomPop

import org.json.JSONObject

class SettingActivity : ProActivity() {


    /**
     * Holds the popup created in chooseImage; the camera and photo callbacks dismiss it through
     * this field once a picker starts.
     */
    var pop: CustomPop? = null
    /**
     * The relative url from the upload reply; postHead sends this value, not fullurl, as the new
     * avatar.
     */
    var avatar = ""
    /**
     * Records the last popup choice: 1 for camera, 2 for gallery.
     */
    var chooseCameraOrPhoto: Int = 1

    /**
     * 照片选择器选择的照片路径集合
     */
    val picPathList = java.util.ArrayList<String>()

    /**
     * 拍照的路径
     */
    var cameraPath = ""

    /**
     * Every branch reads msg.obj as a JSON string and dismisses the loading dialog before parsing;
     * a reply code of 1 means success.
     */
    override fun handler(msg: Message) {
        val content = msg.obj as String
        when (msg.what) {
            Config.USER_INFO_CODE -> {
                loadingDialog!!.dismiss()
                val jsonObject = JSONObject(content)
                val code = jsonObject.optInt("code")
                if (code == 1) {
                    val dataJson = jsonObject.optJSONObject("data")!!
                    var headImg = dataJson.getString("avatar")

                    // Draws the current avatar as a circle in image_head when the screen opens.
                    ImageUtil.getInstance()
                        .loadCircleImage(
                            this,
                            findViewById(R.id.image_head),
                            headImg
                        )
                }
            }
            Config.UPLOAD_CODE -> {
                loadingDialog!!.dismiss()
                val jsonObject = JSONObject(content)
                val code = jsonObject.optInt("code")
                if (code == 1) {
                    // fullurl is what gets displayed, while url is stored in avatar for the server
                    // call.
                    val dataJson = jsonObject.getJSONObject("data")
                    val fullurl = dataJson.optString("fullurl")
                    val url = dataJson.optString("url")
                    avatar = url

                    ImageUtil.getInstance()
                        .loadCircleImage(
                            this,
                            findViewById(R.id.image_head),
                            fullurl
                        )
                    // postHead is reached only from here, after a successful upload, so it always
                    // sends the url just stored.
                    postHead()
                } else {
                    // Any code other than 1 leaves avatar unchanged and asks the user to upload
                    // again.
                    showToastShort("请重新上传")
                }
            }
            // 99 is the message code postHead passes to postJson; the server's msg text is shown
            // as a toast whatever the reply code is.
            99 -> {
                loadingDialog!!.dismiss()
                var json = JSONObject(content)
                var msg = json.optString("msg")
                showToastShort(msg)
            }
        }
    }

    override fun setContentView(): Int {
        return R.layout.ui_setting
    }

    override fun initView() {
    }

    override fun initData() {
        setStatusBar(R.color.white)
        titleBar!!.setTitle("设置")

        // Fetches the profile so the current avatar can be shown.
        getInfo()
    }

    override fun initListener() {
        // Tapping the avatar opens the camera-or-gallery popup through chooseImage.
        findViewById<ImageView>(R.id.image_head).setOnClickListener {
            checkPhotoPremission()
            chooseImage()
        }

        // Logout clears the stored uid and token and starts LoginActivity before asking AppManager
        // to finish all activities.
        findViewById<MediumTextView>(R.id.btn_login_out).setOnClickListener {
            Share.clearUidOrToken(this)
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            AppManager.getInstance().finishAllActivity()
        }

        findViewById<RelativeLayout>(R.id.relative_setting_quota).setOnClickListener {
            val intent = Intent(this,QuotaActivity::class.java)
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.relative_setting_change).setOnClickListener {
            startActivity(Intent(this,ChangePwdActivity::class.java))
        }

        findViewById<RelativeLayout>(R.id.relative_setting_score).setOnClickListener {
            startActivity(Intent(this,ScoreActivity::class.java))
        }

        // Both agreement rows open WebViewActivity and differ only in the type extra they pass, 16
        // or 24.
        findViewById<RelativeLayout>(R.id.relative_xieyi1).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("type","16")
            startActivity(intent)
        }

        findViewById<RelativeLayout>(R.id.relative_xieyi).setOnClickListener {
            val intent = Intent(this, WebViewActivity::class.java)
            intent.putExtra("type","24")
            startActivity(intent)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Posts an empty JSON body with the saved token; the reply reaches handler under
     * USER_INFO_CODE, which dismisses the dialog shown here.
     */
    private fun getInfo() {
        var json = JSONObject()
        HttpUtil.getInstance()
            .postJson(
                Config.USER_INFO_URL,
                json.toString(),
                Config.USER_INFO_CODE,
                Share.getToken(this),
                handler
            )
        loadingDialog!!.show()
    }

    /**
     * Sends a body of the form {"avatar": avatar} with message code 99, so the reply lands in
     * handler's 99 branch.
     */
    private fun postHead() {
        var json = JSONObject()
        json.put("avatar", avatar)
        HttpUtil.getInstance()
            .postJson(
                Config.SET_AVATAR_URL,
                json.toString(),
                99,
                Share.getToken(this),
                handler
            )
        loadingDialog!!.show()
    }

    /**
     * Resets earlier picker state, dims the window to 0.6 alpha and shows CustomPop; each callback
     * either launches PictureSelector with CHOOSE_REQUEST or requests the permissions it lacks.
     */
    private fun chooseImage() {
        // 清空选取的照片列表
        picPathList.clear()
        cameraPath = ""

        pop = CustomPop(this)
        setAlpha(0.6f)
        pop!!.show(object : CustomPop.OnCheckListener {
            override fun onCamera() {
                chooseCameraOrPhoto = 1
                // The camera needs camera and storage permissions; if they are missing, all three
                // are requested and the popup stays open.
                if (checkCameraPremission()) {
                    // 拍照
                    PictureSelector.create(this@SettingActivity)
                        .openCamera(PictureMimeType.ofImage()) // 单独拍照，也可录像或也可音频 看你传入的类型是图片or视频
                        .compress(true)
                        .forResult(PictureConfig.CHOOSE_REQUEST);
                    //结果回调onActivityResult code
                    pop!!.dismiss()
                } else {
                    // Keep this order: onRequestPermissionsResult checks grantResults[0], [1] and
                    // [2] against these three entries.
                    ActivityCompat.requestPermissions(
                        this@SettingActivity,
                        arrayOf(
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        CustomPop.CAMERA_PERMISSION_CODE
                    )
                }
            }

            // The gallery picks a single image with compression on, and cropping and rotation off,
            // so the compressed file is uploaded as it is.
            override fun onPhoto() {
                chooseCameraOrPhoto = 2
                if (checkPhotoPremission()) {
                    // 从相册选择
                    PictureSelector.create(this@SettingActivity)
                        .openGallery(PictureMimeType.ofImage())
                        .minSelectNum(1)
                        .previewImage(true)
                        .selectionMode(PictureConfig.SINGLE)
                        .isCamera(true)
                        .enableCrop(false)
                        .compress(true)
                        .glideOverride(160, 160)
                        .withAspectRatio(1, 1)  // 比例
                        .rotateEnabled(false)
                        .forResult(PictureConfig.CHOOSE_REQUEST)
                    //结果回调onActivityResult code
                    pop!!.dismiss()
                } else {
                    ActivityCompat.requestPermissions(
                        this@SettingActivity,
                        arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        CustomPop.PHOTO_PERMISSION_CODE
                    )
                }
            }

            // Closing restores full window alpha; the camera and photo paths dismiss the popup
            // without calling setAlpha.
            override fun onClose() {
                pop!!.dismiss()
                setAlpha(1f)
            }
        })
    }

    /**
     * Launches the same picker the user chose only when every permission in that request is
     * granted; if any is denied, nothing happens and the popup is left as it was.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == CustomPop.CAMERA_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PermissionChecker.PERMISSION_GRANTED
                && grantResults[1] == PermissionChecker.PERMISSION_GRANTED
                && grantResults[2] == PermissionChecker.PERMISSION_GRANTED
            ) {
                PictureSelector.create(this)
                    .openCamera(PictureMimeType.ofImage()) // 单独拍照，也可录像或也可音频 看你传入的类型是图片or视频
                    .compress(true)
                    .forResult(PictureConfig.CHOOSE_REQUEST);
            }
        } else if (requestCode == CustomPop.PHOTO_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PermissionChecker.PERMISSION_GRANTED
                && grantResults[1] == PermissionChecker.PERMISSION_GRANTED
            ) {
                PictureSelector.create(this)
                    .openGallery(PictureMimeType.ofImage())
                    .minSelectNum(1)
                    .previewImage(true)
                    .selectionMode(PictureConfig.SINGLE)
                    .isCamera(true)
                    .enableCrop(false)
                    .compress(true)
                    .glideOverride(160, 160)
                    .withAspectRatio(1, 1)  // 比例
                    .rotateEnabled(false)
                    .forResult(PictureConfig.CHOOSE_REQUEST)
            }
        }
    }

    /**
     * Request code CHOOSE_REQUEST is shared by camera and gallery, so both paths end in the same upload.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick, where resultCode is not RESULT_OK, does nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == PictureConfig.CHOOSE_REQUEST) {
                var resultList = PictureSelector.obtainMultipleResult(data)

                // Each selected item uploads its compressPath, which is set because both pickers
                // use compress(true); with single selection or the camera, this loop runs once per
                // pick.
                for (i in 0 until resultList.size) {
                    HttpUtil.getInstance()
                        .postImageOneNoProgress(
                            Config.UPLOAD_IMAGE_URL,
                            resultList[i].compressPath,
                            Share.getToken(this),
                            Config.UPLOAD_CODE,
                            handler)

                    // Dismissed in handler's UPLOAD_CODE branch.
                    loadingDialog!!.show()
                }
            }
        }
    }
}
