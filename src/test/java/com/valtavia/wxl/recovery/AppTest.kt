package com.valtavia.wxl.recovery

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.BackendServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket

/**
 * Base of the job tests: each test gets a freshly seeded backend stand-in on 127.0.0.1 at the
 * port that Config.IP points at (the "recovery.ip" system property, set once per JVM, before
 * Config is first read), and helpers to wait for the app's replies on the main looper.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: BackendServer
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
        System.setOut(out)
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
}
