/*
 * Shows a centred, full-width confirmation dialog from the tips layout, with a title, a message
 * and cancel and confirm buttons. initView sets the default button labels and registers both
 * buttons for clicks. onViewClick passes the clicked button to the optional OnClick callback and
 * then closes the dialog.
 */
package com.valtavia.wxl.recovery.utils

import android.content.Context
import android.content.DialogInterface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.weight.BoldTextView
import com.valtavia.wxl.recovery.weight.MediumTextView

class TipsDialog : ProDialog {
    private var onClick: OnClick? = null

    /**
     * Both constructors force the context to be non-null with !!, so passing null throws.
     */
    constructor(context: Context?) : super(context!!) {}
    constructor(context: Context?, click: OnClick?) : super(context!!) {
        onClick = click
    }


    fun setOnClickListener(click: OnClick?) {
        onClick = click
    }


    override fun initWindow() {
        // The changed size goes back through the attributes setter so that the window applies it.
        val attributes = window!!.attributes
        attributes.width = ViewGroup.LayoutParams.MATCH_PARENT
        attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window!!.attributes = attributes
        window!!.setGravity(Gravity.CENTER)
    }

    override fun setCanceledOnTouchOutside(cancel: Boolean) {
        super.setCanceledOnTouchOutside(cancel)
    }

    override fun initView() {
        // These are only the default labels; setCancelText and setConfirmText can replace them.
        setCancelText("取消")
        setConfirmText("确定")
        setOnClickListener(R.id.tv_cancel)
        setOnClickListener(R.id.tv_confirm)
    }

    override fun initData() {}


    fun setTipsTitle(title: String?) {
        // Each setter looks up its view by id, so the layout must already be inflated; a missing
        // view fails when it is assigned to the non-null type.
        val textView: BoldTextView = findViewById(R.id.text_tip_title)
        textView.text = title
    }

    fun setTips(tips: String?) {
        val textView: MediumTextView = findViewById(R.id.tv_tips)
        textView.text = tips
    }

    fun setCancelText(cancelText: String?) {
        val content: MediumTextView = findViewById(R.id.tv_cancel)
        content.text = cancelText
    }

    fun setConfirmText(confirmText: String?) {
        val content: MediumTextView = findViewById(R.id.tv_confirm)
        content.text = confirmText
    }

    override fun initLayoutId(): Int {
        return R.layout.dialog_base_tips
    }

    override fun onViewClick(v: View) {
        when (v.id) {
            // The callback runs before dismiss, and the dialog closes even when no callback is
            // set.
            R.id.tv_cancel, R.id.tv_confirm -> {
                if (onClick != null) {
                    onClick!!.click(v)
                }
                dismiss()
            }
        }
    }

    override fun setOnCancelListener(listener: DialogInterface.OnCancelListener?) {
        super.setOnCancelListener(listener)
    }

    /**
     * The callback gets the clicked button, so callers compare its id with tv_cancel or
     * tv_confirm.
     */
    abstract interface OnClick {
        fun click(v: View?)
    }
}
