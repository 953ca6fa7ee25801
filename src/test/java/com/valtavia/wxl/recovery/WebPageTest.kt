/*
 * These tests check the pages that WebViewActivity shows for the type extras "16" and "24", and
 * the links that open them. page starts the activity, waits until its WebView has received HTML
 * through loadDataWithBaseURL, and returns the title-bar text with that HTML. opened reads the
 * last intent the activity started, checks that it targets WebViewActivity, and returns its type
 * extra. That lets each link test click views or spans in order and compare the types they open.
 */
package com.valtavia.wxl.recovery

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.hjq.bar.TitleBar
import com.valtavia.wxl.recovery.ui.login.LoginActivity
import com.valtavia.wxl.recovery.ui.login.LoginCodeActivity
import com.valtavia.wxl.recovery.ui.login.WebViewActivity
import com.valtavia.wxl.recovery.ui.main.activity.SettingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The service agreement (16) and privacy policy (24) pages, and the links that open them. */
class WebPageTest : AppTest() {

    private fun page(type: String): Pair<String, String> {
        val web = start(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("type", type))
        val view = web.findViewById<WebView>(R.id.webView)
        // The HTML arrives later, so reading lastLoadDataWithBaseURL before this wait could give
        // null.
        waitFor("page $type") { shadowOf(view).lastLoadDataWithBaseURL != null }
        return web.findViewById<TitleBar>(R.id.titleBar).title.toString() to shadowOf(view).lastLoadDataWithBaseURL.data
    }

    @Test
    fun eachPageShowsItsTitleAndTheServersContent() {
        val (title16, data16) = page("16")
        assertEquals("用户协议", title16)
        assertTrue(data16, data16.contains("<h3>用户服务协议</h3><p>欢迎使用回收员端。"))
        val (title24, data24) = page("24")
        assertEquals("隐私政策", title24)
        assertTrue(data24, data24.contains("<h3>隐私政策</h3><p>我们重视您的个人信息保护。</p>"))
    }

    /** The type of the WebViewActivity the activity started last. */
    private fun opened(from: Activity): String {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        return intent.getStringExtra("type")!!
    }

    /**
     * Each click is read at once by opened, so the result lists the types in the same order as the
     * ids passed in.
     */
    private fun Activity.links(vararg ids: Int) = ids.map { click(it); opened(this) }

    @Test
    fun everyLinkOpensItsPage() {
        val login = start(LoginActivity::class.java)
        val text = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.text_info_xieyi)
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        // The dialog's agreement text holds the links as ClickableSpans, and clicking them in span
        // order must open type 16 and then type 24.
        assertEquals(listOf("16", "24"), spans.map { it.onClick(text); opened(login) })
        assertEquals(listOf("16", "24"), login.links(R.id.text_xieyi, R.id.text_xieyi1))
        assertEquals(listOf("16", "24"), start(LoginCodeActivity::class.java).links(R.id.text_xieyi, R.id.text_xieyi1))
        // On this screen relative_xieyi1 opens 16 and relative_xieyi opens 24, the reverse of the
        // order the names suggest.
        assertEquals(listOf("16", "24"), start(SettingActivity::class.java).links(R.id.relative_xieyi1, R.id.relative_xieyi))
    }
}
