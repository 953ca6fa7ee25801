/*
 * Shows the user agreement or privacy policy fetched from the server. initView reads the "type"
 * extra, sets the title and, for the two known ids, posts a page request with the stored token.
 * handler then loads the returned HTML into the WebView. Any other type leaves the page blank.
 */
package com.valtavia.wxl.recovery.ui.login

import android.os.Message
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.Config
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.base.Share
import com.wt.weiutils.utils.HttpUtil

import org.json.JSONException
import org.json.JSONObject

class WebViewActivity : ProActivity() {
    /**
     * Page id taken from the intent and sent as page_id.
     */
    var type = ""
    var status = ""

    override fun handler(msg: Message) {
        val obj = msg.obj as String
        if (msg.what == Config.GET_PAGE_CODE) {
            loadingDialog!!.dismiss()
            val jsonObject = try { JSONObject(obj) } catch (e: JSONException) { JSONObject() }
            // Bad JSON or any code other than 1 leaves the WebView empty.
            if (jsonObject.optInt("code") == 1) {
                val data = jsonObject.optJSONObject("data")
                val content = data.optString("content")
                val webView = findViewById<WebView>(R.id.webView)
                // The prepended script runs on load and sets each img to full width with auto
                // height so images fit the screen; the base URL resolves relative links in the
                // content.
                webView.loadDataWithBaseURL("http://webhost.net",
                    "<script type='text/javascript'> window.onload = function(){var \$img = document.getElementsByTagName('img');for(var p in  \$img){\$img[p].style.width = '100%'; \$img[p].style.height ='auto'}}</script>$content",
                    "text/html",
                    "UTF-8",
                    null)
            }

        }
    }

    override fun initData() {
    }

    override fun initView() {
        setStatusBar(R.color.white)
        titleBar!!.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        // toString turns a missing extra into "null", which matches neither id, so no request is
        // made.
        type = intent.getStringExtra("type").toString()
        if (type == "16") {
            titleBar!!.setTitle("用户协议")
            getPage()
        } else if (type == "24") {
            titleBar!!.setTitle("隐私政策")
            getPage()
        }
    }

    override fun initListener() {
    }

    override fun setContentView(): Int {
        return R.layout.ui_text
    }

    private fun getPage() {
        val json = JSONObject()
        json.put("page_id", type)
        HttpUtil.getInstance()
            .postJson(Config.GET_PAGE_URL, json.toString(), Config.GET_PAGE_CODE, Share.getToken(this), handler)
        // Dismissed by handler when the GET_PAGE_CODE reply arrives.
        loadingDialog!!.show()
    }
}
