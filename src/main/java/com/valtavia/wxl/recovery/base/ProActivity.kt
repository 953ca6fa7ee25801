/*
 * Base activity that wraps every screen's layout in a shared toolbar frame and routes network
 * replies through one main-thread handler. In onCreate it sets the transparent theme, inflates the
 * subclass layout into the frame, loads uid and token, builds the handler and then calls initView,
 * initData and initListener in that order. Replies posted to handler pass through ProHandler,
 * which turns local error codes into toasts, clears the saved login on 401 and then hands the
 * message to the subclass's handler. RxJava subscriptions registered through subscribe are
 * disposed in onDestroy.
 */
package com.valtavia.wxl.recovery.base

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import com.jaeger.library.StatusBarUtil
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.ui.login.LoginActivity
import com.valtavia.wxl.recovery.utils.CustomRefershHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import com.wt.weiutils.utils.AppManager
import com.wt.weiutils.utils.CustomToast
import com.wt.weiutils.weight.LoadingDialog

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.lang.ref.WeakReference
import java.math.BigDecimal
import java.text.DecimalFormat

import org.json.JSONException
import org.json.JSONObject

abstract class ProActivity : AppCompatActivity(), OnTitleBarListener, View.OnClickListener {

    /**
     * Built once in onCreate with an empty message; ProHandler dismisses it on error replies.
     */
    protected var loadingDialog: LoadingDialog? = null

    protected var context: Context? = null

    var gson: Gson? = null
    var handler: Handler? = null
    protected var savedInstanceStateMain: Bundle? = null
    /**
     * Hold 0 and an empty string until onCreate reads them from Share, after the layout is set.
     */
    var uid = 0
    var token = ""
    /**
     * Always two decimals, e.g. 3.5 formats as "3.50" and 0.125 as "0.12" under DecimalFormat's
     * default half-even rounding.
     */
    val df = DecimalFormat("#0.00")

    /**
     * Assigned only in setContentView(Int), so reading it before onCreate has set the layout
     * throws.
     */
    protected lateinit var content_layout: View
    private var base_layout: View? = null
    protected var titleBar: TitleBar? = null
    /**
     * Always true, so log writes every message.
     */
    val isDebug = true

    /**
     * 获取页面中的布局
     */
    protected abstract fun setContentView(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        // istransparentToolbar always returns true, so this branch always runs; the theme is set
        // before super.onCreate so the window is created with it.
        if (istransparentToolbar()) {
            setTheme(R.style.transparentTheme)
            statusLan()
            setToolBarVisible(false)
        }
        super.onCreate(savedInstanceState)
        AppManager.getInstance().addActivity(this)
        loadingDialog = LoadingDialog(this,"")
        this.context = this
        savedInstanceStateMain = savedInstanceState

        // The inner call is the abstract layout id; the outer one is the override below, which
        // wraps that layout in base_layout.
        setContentView(setContentView())

        uid = Share.getUid(this)
        token = Share.getToken(this)

        gson = Gson()
        handler = ProHandler(this)

        // Looked up in the final view tree; layouts without a titleBar view skip the bold title
        // and listener setup.
        titleBar = findViewById(R.id.titleBar)
        if (titleBar != null) {
            // FILL_AND_STROKE with a 2px stroke thickens the title text.
            val paint = titleBar!!.titleView.paint
            paint.style = Paint.Style.FILL_AND_STROKE
            paint.strokeWidth = 2f
            titleBar!!.setOnTitleBarListener(this)
        }
        // These creators are static in SmartRefreshLayout, so each activity start resets them for
        // every refresh layout created afterwards in the app.
        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            layout.setPrimaryColorsId(R.color.white,
                    R.color.grey9)//全局设置主题颜色

            CustomRefershHeader(context)
        }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, layout ->
            //指定为经典Footer
            ClassicsFooter(context).setDrawableSize(20f)
        }

        // Runs last so subclasses can already use content_layout, handler, gson, titleBar, uid and
        // token.
        initView()
        initData()
        initListener()

    }

    protected fun istransparentToolbar(): Boolean {
        return true
    }

    /**
     * Compared with msg.what in ProHandler; a message with this what shows a timeout toast instead
     * of being parsed.
     */
    private val ERROR = 404 //网络连接超时

    /**
     * Message what that ProHandler turns into a "submit failed" toast.
     */
    private val ERROR_BUG = 405

    /**
     * Lets content draw under a transparent status bar and hides the support action bar.
     */
    fun statusLan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView = window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            decorView.systemUiVisibility = option
            window.statusBarColor = Color.TRANSPARENT
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val window = window
            val attributes = window.attributes
            val flagTranslucentStatus = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
            attributes.flags = attributes.flags or flagTranslucentStatus
        }
        // On M and above this replaces the flags set above: LAYOUT_STABLE is dropped and
        // LIGHT_STATUS_BAR added for dark status icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView = this.window.decorView
            val option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            decorView.systemUiVisibility = option
        }
        val actionBar = supportActionBar
        actionBar?.hide()
    }

    /**
     * Does nothing when the current layout has no toolbar view.
     */
    fun setToolBarVisible(isVisible: Boolean) {
        if (findViewById<Toolbar>(R.id.toolbar) != null) {
            if (isVisible) {
                findViewById<Toolbar>(R.id.toolbar).visibility = View.VISIBLE
            } else {
                findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
            }
        }
    }

    companion object {
        /**
         * Holds the activity weakly so queued messages do not keep a finished activity alive; it
         * always runs on the main looper.
         */
        class ProHandler : Handler {
            val weak: WeakReference<ProActivity>
            val activity: ProActivity?
                get() = weak.get()

            constructor(proActivity: ProActivity) : super(Looper.getMainLooper()) {
                weak = WeakReference(proActivity)
            }

            /**
             * Runs on the main looper. What 404 and 405 are local error codes that only dismiss
             * the loading dialog and toast; every other message must carry a String in obj, or the
             * cast throws. A message that arrives after the activity is destroyed is dropped.
             */
            override fun handleMessage(msg: Message) {
                super.handleMessage(msg)
                // activity.isDestroyed is a platform call that needs API 17.
                val activity = this.activity?.takeUnless { it.isDestroyed } ?: return
                if (msg.what == activity.ERROR) {
                    activity.loadingDialog!!.dismiss()
                    activity.showToastShort("网络连接超时，请检查网络!")
                } else if(msg.what == activity.ERROR_BUG){
                    activity.loadingDialog!!.dismiss()
                    activity.showToastShort("提交失败，请稍后再试")
                } else {
                    val result= msg.obj as String
                    // Only bodies containing "code" are parsed; one that is not JSON (an error
                    // page, say) is handled as a failed request. The subclass handler still runs
                    // for every other non-error message, including after a 401 redirect.
                    if (result.contains("code")) {
                        val jsonObject = try { JSONObject( result) } catch (e: JSONException) {
                            activity.loadingDialog!!.dismiss()
                            activity.showToastShort("提交失败，请稍后再试")
                            return
                        }
                        val strErrMsg = jsonObject.optString("msg")
                        val system_msg = jsonObject.optString("system_msg")
                        val code = jsonObject.optInt("code")
                        // This exact msg and system_msg pair only clears the saved login, with no
                        // toast or redirect.
                        if (strErrMsg == "网络连接失败，请稍后再试" && system_msg == "缺少参数token"){
                            //清空uid 清空token
                            Share.clearUidOrToken(activity)
                        }else {
                            // 401 clears the saved login, finishes every activity tracked by
                            // AppManager and opens LoginActivity.
                            if (code == 401) {//未登录
                                Share.clearUidOrToken(activity)
                                AppManager.getInstance().finishAllActivity()
                                val intent = Intent(activity, LoginActivity::class.java)
                                activity.startActivity(intent)
                            } else {
                                // Any code other than 1 or 401 shows the server's msg as a toast;
                                // code 1 passes silently.
                                if (code != 1) {
                                    activity.showToastShort(strErrMsg)
                                }
                            }
                        }
                    }
                    activity.handler(msg)
                }

            }
        }
    }

    /**
     * Called by ProHandler for every message except the 404 and 405 error codes, after the base
     * checks above.
     */
    @Throws(JSONException::class)
    abstract fun handler(msg: Message)

    fun log(message: String) {
        if (isDebug)
            Log.i("toby", message)
    }

    /**
     * On M and above the bar gets the given color resource with alpha 0 and dark icons; below M it
     * is black with alpha 68 and the color argument is not used.
     */
    protected fun setStatusBar(color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarUtil.setColor(this, ContextCompat.getColor(this, color), 0)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.black), 68)
        }

    }

    /**
     * Dims or fades the whole window, e.g. 0.5f makes it half transparent; 1f restores it.
     */
    fun setAlpha(alpha: Float) {
        val window = window
        val param = window.attributes
        param.alpha = alpha//透明度
        window.attributes = param
    }

    //拓展的toolbar的背景
    fun setStatusBarColorChild(view: View) {
        // Lets the given view extend under the status bar.
        StatusBarUtil.setTranslucentForImageView(this, 0, view)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Below M the view's parent must be a View; it gets a 20%-alpha black background (0x33
            // of 0xFF).
            val parent = view.parent as View
            parent.setBackgroundColor(Color.parseColor("#33000000"))
        }

    }

    /**
     * 设置 StatusBar
     *
     * @param isTranslucent 是否透明
     * @param view          view
     */
    protected fun setTranslucentForImageView(isTranslucent: Boolean, view: View) {
        // Both branches make the same StatusBarUtil call; on M and above the system UI flags are
        // also set so status icons are dark on the light bar.
        if (isTranslucent) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarUtil.setTranslucentForImageView(this, 0, view)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                StatusBarUtil.setTranslucentForImageView(this, 0, view)
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.white), 0)
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            } else {
                StatusBarUtil.setColor(this, ContextCompat.getColor(this, R.color.white), 0)
            }
        }
    }

    /**
     * Every subclass layout ends up inside R.layout.base_layout's container at full size; the back
     * icon finishes the activity and the toolbar starts hidden.
     */
    override fun setContentView(layoutResID: Int) {
        base_layout = LayoutInflater.from(this).inflate(R.layout.base_layout, null)
        content_layout = LayoutInflater.from(this).inflate(layoutResID, null)
        val container = base_layout!!.findViewById<FrameLayout>(R.id.container)
        container.addView(content_layout, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        base_layout!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        base_layout!!.findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
        // Calls the View overload, so this does not recurse into setContentView(Int).
        setContentView(base_layout)
    }

    /**
     * Expects the layout to contain tv_back; there is no null check here, unlike the toolbar
     * setters.
     */
    fun setBackTv(str: String) {
        findViewById<TextView>(R.id.tv_back).text = str
        findViewById<TextView>(R.id.tv_back).visibility = View.VISIBLE
    }

    ////////////////////// ToolBar 设置/////////////////////////
    /**
     * 获得右按钮
     */
    val rightImage: ImageView
        get() {
            // Reading this property also makes the image visible.
            findViewById<ImageView>(R.id.image_add).visibility = View.VISIBLE
            return findViewById(R.id.image_add)
        }

    /**
     * 设置右按钮文字
     */
    fun setRightTextView(string: CharSequence) {
        findViewById<TextView>( R.id.toolbar_right).text = string
        findViewById<TextView>(R.id.toolbar_right).visibility = View.VISIBLE
    }

    /**
     * 设置右按钮文字颜色
     */
    fun setRightColor(string: Int) {
        findViewById<TextView>(R.id.toolbar_right).setTextColor(string)
        findViewById<TextView>(R.id.toolbar_right).visibility = View.VISIBLE
    }

    /**
     * 设置左边图标是否可见
     */
    fun setBackBtnVisible(isVisible: Boolean) {
        if (findViewById<LinearLayout>(R.id.toolbar_back) != null) {
            if (isVisible) {
                findViewById<LinearLayout>(R.id.toolbar_back).visibility = View.VISIBLE
            } else {
                findViewById<LinearLayout>(R.id.toolbar_back).visibility = View.GONE
            }
        }
    }

    /**
     * Replaces the back text with the given icon; the null check covers only iv_back.
     */
    fun setBackBtnDrawable(resId: Int) {
        if (findViewById<ImageView>(R.id.iv_back) != null) {
            findViewById<TextView>(R.id.tv_back).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_back).setImageResource(resId)
        }
    }

    /**
     * 获得左边按钮
     */
    val toolbarBack: LinearLayout
        get() {
            return findViewById(R.id.toolbar_back)
        }

    /**
     * base_layout is set in setContentView, so these three toolbar setters need to run after
     * onCreate has set the layout.
     */
    fun setBackBtnBack(res: Int) {
        if (base_layout!!.findViewById<Toolbar>(R.id.toolbar) != null) {
            base_layout!!.findViewById<Toolbar>(R.id.toolbar).setBackgroundResource(res)
        }
    }

    fun setToolBarColor(color: Int) {
        if (base_layout!!.findViewById<Toolbar>(R.id.toolbar) != null) {
            base_layout!!.findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(color)
        }
    }

    fun setToolBarRes(res: Int) {
        if (base_layout!!.findViewById<Toolbar>(R.id.toolbar) != null) {
            base_layout!!.findViewById<Toolbar>(R.id.toolbar).setBackgroundResource(res)
        }
    }

    val rightBtn: TextView
        get() = findViewById(R.id.toolbar_right)

    /**
     * Writes only into the toolbar_title view when the layout has one; the activity's own title is
     * not updated.
     */
    override fun setTitle(title: CharSequence) {
        if (findViewById<TextView>(R.id.toolbar_title) != null) {
            findViewById<TextView>(R.id.toolbar_title).text = title
        }
    }

    protected fun hideIMM() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }


    /**
     * The TitleBar left button finishes the activity; the title, right and view click callbacks
     * are empty defaults for subclasses to override.
     */
    override fun onLeftClick(view: View) {
        finish()
    }

    override fun onTitleClick(view: View) {

    }

    override fun onRightClick(view: View) {

    }

    override fun onClick(view: View) {

    }

    //rxjava 管理
    private val mDisposables = CompositeDisposable()

    /**
     * Each subscription added here is disposed when the activity is destroyed; RxJava disposes
     * anything added after that point right away.
     */
    fun subscribe(disposable: Disposable) {
        mDisposables.add(disposable)
    }

    override fun onDestroy() {
        // The isDisposed check keeps a second onDestroy pass from disposing again.
        if (!mDisposables.isDisposed) {
            mDisposables.dispose()
            mDisposables.clear()
        }

        // Removes this activity from AppManager's list before the platform teardown runs.
        AppManager.getInstance().finishActivity(this)

        super.onDestroy()
    }

    /**
     * 抽象方法层，初始化布局
     */
    protected abstract fun initView()
    /**
     * 抽象方法层，初始化数据
     */
    protected abstract fun initData()
    /**
     * 抽象方法层，事件监听
     */
    protected abstract fun initListener()

    /**
     * Only ACTION_DOWN may hide the keyboard; other events take the same window-then-onTouchEvent
     * path that Activity's own dispatch uses.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            hideSoftInput(currentFocus, ev)
            return super.dispatchTouchEvent(ev)
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        return if (window.superDispatchTouchEvent(ev)) {
            true
        } else onTouchEvent(ev)
    }

    /**
     * 根据触摸位置隐藏软键盘
     */
    private fun hideSoftInput(v: View?, ev: MotionEvent) {
        // Hides only when the input method is active and the touch lands outside the focused
        // EditText; with no focused view the decor view's window token is used.
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if (imm != null && imm.isActive) {
            if (isShouldHideInput(v, ev)) {
                if (v != null) {
                    imm.hideSoftInputFromWindow(v.windowToken, 0)
                } else {
                    imm.hideSoftInputFromWindow(window.decorView.windowToken, 0)
                }
            }
        }
    }

    /**
     * 是否应该隐藏输入法键盘
     */
    fun isShouldHideInput(v: View?, event: MotionEvent): Boolean {
        // Any focus that is not an EditText, including null, counts as outside, so the keyboard is
        // hidden.
        if (v is EditText) {
            return !isPointInView(v, event.x.toInt(), event.y.toInt())
        }
        return true
    }

    /**
     * Both checks only read the current grant state; neither asks the user for the permission.
     */
    fun checkPhotoPremission(): Boolean {
        if (ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    fun checkCameraPremission(): Boolean {
        if (ActivityCompat.checkSelfPermission(this,
                        android.Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    /**
     * Compares the view's window position with the event's x and y, edges included: a view at left
     * 100 with width 200 contains x from 100 to 300.
     */
    fun isPointInView(v: View, x: Int, y: Int): Boolean {
        val location = intArrayOf(0, 0)
        v.getLocationInWindow(location)
        val left = location[0]
        val top = location[1]
        val right = left + v.measuredWidth
        val bottom = top + v.measuredHeight
        return if (y in top..bottom && x >= left && x <= right) {
            true
        } else false
    }

    /**
     * 打开另一个activity
     */
    protected fun openActivity(cls:Class<*>) {
        startActivity(Intent(this,cls))
    }

    /**
     * 用一个字符串打开另一个activity
     */
    protected fun openActivity(cls:Class<*>,intentName:String, intentValue:String) {
        startActivity(Intent(this,cls).putExtra(intentName,intentValue))
    }

    fun showToastShort(str: String) {
        CustomToast.showToast(this, Gravity.CENTER, 0, str)
    }

    fun showToastShort1(str: String) {
        CustomToast.showToast1(this, Gravity.CENTER, 0, str)
    }

    /**
     * Values of 0 or less give "", values under 10000 print as a Double ("5000.0"), larger ones
     * are divided by 10000, rounded half-up to two places and suffixed with 万, e.g. 12345.0
     * becomes 1.2345 and then "1.23万".
     */
    fun toNumber(double: Double): String {
        var num: String = ""
        if (double <= 0) {
            num = ""
        } else if (double < 10000) {
            num += double.toString()
        } else {
            num = BigDecimal(double/10000).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble().toString() +"万"
        }

        return num
    }

}
