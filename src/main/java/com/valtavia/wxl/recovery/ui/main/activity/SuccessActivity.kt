/*
 * Shows a confirmation screen that reads the order_number extra and offers two ways on: back to
 * MainActivity with position 1, or on to ArrivedActivity with the same order number.
 */
package com.valtavia.wxl.recovery.ui.main.activity

import android.content.Intent
import android.os.Message

import com.valtavia.wxl.recovery.MainActivity
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.ProActivity
import com.valtavia.wxl.recovery.weight.BoldTextView

class SuccessActivity : ProActivity(){
    var order_number = ""

    /**
     * No request is sent from this screen, so no message code is handled.
     */
    override fun handler(msg: Message) {
        val content = msg.obj as String
        when (msg.what) {
        }
    }

    override fun setContentView(): Int {
        return  R.layout.ui_recivery_success
    }

    override fun initView() {
        // The string template turns a missing extra into the literal text null rather than a
        // Kotlin null.
        order_number = "${intent.getStringExtra("order_number")}"
    }

    override fun initData() {
        setStatusBar(R.color.white)
    }

    override fun initListener() {
        findViewById<BoldTextView>(R.id.text_continue).setOnClickListener {
            var intent = Intent(this@SuccessActivity, MainActivity::class.java)
            intent.putExtra("position", 1)
            startActivity(intent)
        }

        findViewById<BoldTextView>(R.id.text_detail).setOnClickListener {
            var intent = Intent(this@SuccessActivity, ArrivedActivity::class.java)
            intent.putExtra("order_number", order_number)
            startActivity(intent)
        }
    }
}
