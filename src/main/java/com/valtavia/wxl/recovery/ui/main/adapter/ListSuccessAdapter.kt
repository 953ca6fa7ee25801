/*
 * Lists finished recycling orders, one card per SuccessInfo. Binding fills in the contact,
 * address, recycle time and order number, and shows image_dai only for order_type 2. It then
 * rebuilds the FlexboxLayout with one child per recycle_item_list entry, each set to half the
 * screen width minus a fixed dimension. onUpdateHolder does nothing, so a partial update leaves
 * the card as it was.
 */
package com.valtavia.wxl.recovery.ui.main.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.valtavia.wxl.recovery.Apps
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.ProBaseAdapter
import com.valtavia.wxl.recovery.info.SuccessInfo
import com.valtavia.wxl.recovery.weight.MediumTextView

class ListSuccessAdapter(context: Context, list: ArrayList<SuccessInfo>) : ProBaseAdapter<SuccessInfo>(context, list) {

    override fun onCreateView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_list_success, parent, false)
        return VH(view)
    }

    override fun onUpdateHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as VH
        val successInfo = list[position]
        holder.text_name.text = successInfo.name + "   " + successInfo.mobile
        holder.text_address.text = successInfo.address
        holder.text_shou_time.text = "回收时间：" + successInfo.recycledate
        holder.text_order_number.text = "单      号：" + successInfo.order_number
        // Both branches set visibility, so a recycled holder that showed image_dai is reset for
        // other order types.
        if (successInfo.order_type == 2) {
            holder.image_dai.visibility = View.VISIBLE
        } else {
            holder.image_dai.visibility = View.GONE
        }
        var view: View
        // Cleared first because holders are recycled; otherwise the items of an earlier order
        // would stay in the flex box.
        holder.flex_second.removeAllViews()
        for (item in successInfo.recycle_item_list) {
            view = LayoutInflater.from(context).inflate(R.layout.item_success_second, null)
            // Each item takes half the screen width minus the margin
            val params = view.findViewById<RelativeLayout>(R.id.relative_all).layoutParams as LinearLayout.LayoutParams
            // Example: a 1080 px wide screen gives 540 minus the qb_px_32 dimension in pixels,
            // with toInt truncating the fraction. The cast above requires relative_all's parent in
            // item_success_second to be a LinearLayout, or it throws ClassCastException.
            params.width = Apps.getPhoneWidth() / 2 - context.resources.getDimension(R.dimen.qb_px_32).toInt()
            view.findViewById<RelativeLayout>(R.id.relative_all).layoutParams = params
            // sum_price is printed after the currency sign as it stands, with no number
            // formatting.
            view.findViewById<MediumTextView>(R.id.text_success_price).text = "￥${item.sum_price}"
            view.findViewById<MediumTextView>(R.id.text_success_title).text = item.name
            view.findViewById<MediumTextView>(R.id.text_success_weight).text = "${item.weight}${item.unit}"
            // Setting the colour in code overrides any colour the layout gives
            // text_success_weight.
            view.findViewById<MediumTextView>(R.id.text_success_weight).setTextColor(Color.parseColor("#000000"))
            holder.flex_second.addView(view)
        }
    }

    /**
     * Holds the card's views, looked up once per holder.
     */
    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val flex_second: FlexboxLayout = view.findViewById(R.id.flex_second)
        val text_order_number: MediumTextView = view.findViewById(R.id.text_order_number)
        val text_shou_time: MediumTextView = view.findViewById(R.id.text_shou_time)
        val text_address: MediumTextView = view.findViewById(R.id.text_address)
        val text_name: MediumTextView = view.findViewById(R.id.text_name)
        val image_dai: ImageView = view.findViewById(R.id.image_dai)
    }
}
