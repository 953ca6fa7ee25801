/*
 * A LinearLayout that serves as a SmartRefreshLayout header, centring one grey "下拉刷新" line.
 */
package com.valtavia.wxl.recovery.utils

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.scwang.smartrefresh.layout.api.RefreshHeader

/**
 * The pull-to-refresh header every SmartRefreshLayout gets (see ProActivity): a "下拉刷新" line.
 */
class CustomRefershHeader(context: Context) : LinearLayout(context), RefreshHeader {

    init {
        gravity = Gravity.CENTER
        val text = TextView(context)
        text.text = "下拉刷新"
        text.setTextColor(Color.parseColor("#999999"))
        // The 30 px above and below give the header its height; setPadding takes pixels, not dp.
        text.setPadding(0, 30, 0, 30)
        addView(text)
    }

    /**
     * The refresh layout places the view returned here, so returning the layout itself shows the
     * text.
     */
    override fun getView(): View {
        return this
    }
}
