package com.valtavia.wxl.recovery

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.BackendServer
import com.sun.net.httpserver.HttpServer
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.entity.LocalMedia
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.ui.login.LoginActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.time.Duration
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore

/**
 * Base of the app's tests: each test gets a freshly seeded backend stand-in on 127.0.0.1 at the
 * port that Config.IP points at (the "recovery.ip" system property, set once per JVM, before
 * Config is first read), and helpers to wait for the app's replies on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer
    private var other: HttpServer? = null
    private val console = ByteArrayOutputStream()
    val out: PrintStream = System.out

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        if (System.getProperty("recovery.ip") == null) {
            val port = ServerSocket(0).use { it.localPort }
            System.setProperty("recovery.ip", "http://127.0.0.1:$port")
        }
        val port = System.getProperty("recovery.ip").substringAfterLast(':').toInt()
        System.setOut(PrintStream(console, true))
        server = BackendServer(port, "stubs/backend/seed.json")
        server.start()
    }

    @After
    fun stopServer() {
        server.stop()
        other?.stop(0)
        System.setOut(out)
    }

    /**
     * Puts in the backend's place, on its port, a server that answers every call with HTTP 200 and
     * [body] (an error page, say), each once [replies] gives it a permit.
     */
    fun answerEveryCall(body: String, replies: Semaphore = Semaphore(Int.MAX_VALUE)) {
        server.stop()
        other = HttpServer.create(InetSocketAddress("127.0.0.1", server.port), 0).apply {
            // a reply still held at the end of a test must not hold up stop()
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            createContext("/") { ex ->
                replies.acquire()
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    /** The last SMS code the server printed for this mobile, as a tester reads it off its console. */
    fun smsCode(mobile: String): String =
        Regex("SMS code for $mobile \\(\\w+\\): (\\d+)").findAll(console.toString()).last().groupValues[1]

    /** Runs the main looper until the condition holds (replies arrive from HttpUtil's threads). */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun waitForToast(text: String) = waitFor("toast $text") { ShadowToast.showedToast(text) }

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /** The activity the given one started last, created and shown. */
    fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val started = shadowOf(from).nextStartedActivity
        check(started.component?.className == cls.name) { "started ${started.component?.className}, not ${cls.name}" }
        return start(cls, started)
    }

    /** Every visible text under the view, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Clicks the view and gives the latest toast's text. */
    fun Activity.clickToast(id: Int): String? {
        click(id)
        return ShadowToast.getTextOfLatestToast()
    }

    /** The class of the activity [a] started last, if any. */
    fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /** The manifest's launcher activity, started. */
    @Suppress("UNCHECKED_CAST")
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** LoginActivity, its agreement accepted before. */
    fun loginScreen(): LoginActivity {
        Share.saveSign(app, "1111")
        return start(LoginActivity::class.java)
    }

    /** Fills LoginActivity's form, ticks the agreement and taps 登录. */
    fun submitLogin(login: Activity, mobile: String, password: String) {
        login.type(R.id.edit_mobile, mobile)
        login.type(R.id.edit_login_pwd, password)
        login.click(R.id.image_check)
        login.click(R.id.btn_login)
    }

    /** Logs in through LoginActivity and gives the MainActivity it opens. */
    fun logInToMain(mobile: String = "13800000001", password: String = "123456"): MainActivity {
        val login = loginScreen()
        submitLogin(login, mobile, password)
        waitFor("login") { login.isFinishing }
        return next(login, MainActivity::class.java)
    }

    /** A server call as the app makes it (JSON body, the stored token in the header). */
    fun api(action: String, body: String): JSONObject {
        val c = URL(System.getProperty("recovery.ip") + "/api/" + action).openConnection() as HttpURLConnection
        c.doOutput = true
        c.setRequestProperty("token", Share.getToken(app))
        c.outputStream.use { it.write(body.toByteArray()) }
        return JSONObject(c.inputStream.reader().readText())
    }

    /** A session with the server's real token, stored the way LoginActivity stores it. */
    fun login(mobile: String = "13800000001", password: String = "123456") {
        val data = api("User/login", """{"account":"$mobile","password":"$password","type":2}""").getJSONObject("data")
        Share.saveToken(app, data.getJSONObject("userinfo").getString("token"))
        Share.saveUid(app, data.getInt("id"))
        Share.saveAccount(app, mobile)
    }

    /** A finger drag of dy pixels down (dy > 0) or up across the view. */
    fun drag(v: View, dy: Float) {
        val t = SystemClock.uptimeMillis()
        val y = if (dy > 0) 10f else v.height - 10f
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50f, y, 0))
        for (i in 1..30) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 50f, y + dy * i / 30, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 50f, y + dy, 0))
    }

    /** The first view under root showing exactly this text. */
    fun find(root: View, text: String): View? = when {
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** The row at adapter position i, laid out. */
    fun RecyclerView.row(i: Int): View {
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** The view with this id in each shown row. */
    fun <T : View> views(rv: RecyclerView, id: Int) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<T>(id) }

    /** The URL Glide was asked to load into the view. */
    fun imageUrl(v: View): Any? = v.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        ?.let { r -> r.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(r) }

    /** PictureSelector's result: count PNG files, as compressed. */
    fun picked(count: Int): Intent = PictureSelector.putIntentResult(ArrayList((1..count).map {
        val png = File.createTempFile("pick", ".png").apply { deleteOnExit(); writeBytes(Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mNYUBFAEmIY1TCqYfhqAACzWWgQcL7FXwAAAABJRU5ErkJggg==")) }
        LocalMedia().apply { compressPath = png.path; isCompressed = true }
    }))
}
