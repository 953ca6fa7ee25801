/*
 * Lists orders on the main screen, one card per MainInfo.ListBean. Binding marks unread orders
 * with image_new. When status_text equals a fixed literal, text_type is styled grey and the
 * navigation button text_daohang is hidden; otherwise text_type is orange and the button is shown.
 * text_daohang always gets the row position as its tag and the shared click listener, so the
 * listener can find the order in list. onUpdateHolder is empty.
 */
package com.valtavia.wxl.recovery.ui.main.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.BaseAdapter
import com.valtavia.wxl.recovery.info.MainInfo
import com.valtavia.wxl.recovery.weight.MediumTextView

class MainAdapter(context: Context, list: ArrayList<MainInfo.ListBean>, click: View.OnClickListener) : BaseAdapter<MainInfo.ListBean>(context, list, click) {

    override fun onCreateView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_main, parent, false)
        return VH(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as VH
        val listBean = list[position]
        // is_read false shows the marker. Both branches set visibility, so a recycled holder does
        // not keep the previous card's marker.
        if (!listBean.is_read) {
            holder.image_new.visibility = View.VISIBLE
        } else {
            holder.image_new.visibility = View.GONE
        }
        // This is plain string equality with the literal, so any other text, even one with extra
        // spaces, takes the orange branch.
        if (listBean.status_text == "已到达") {
            holder.text_type.setBackgroundResource(R.drawable.btn_grey)
            holder.text_daohang.visibility = View.GONE
        } else {
            holder.text_daohang.visibility = View.VISIBLE
            holder.text_type.setBackgroundResource(R.drawable.btn_orange)
        }
        holder.text_name.text = listBean.name + "   " + listBean.mobile
        holder.text_order_number.text = "单号：" + listBean.order_number
        holder.text_time.text = "下单时间：" + listBean.createdate
        holder.text_type.text = listBean.status_text
        holder.text_address.text = listBean.address
        // The tag and listener are set on every bind, even when the button is hidden, so a
        // recycled holder always points at its current position.
        holder.text_daohang.tag = position
        holder.text_daohang.setOnClickListener(click)
    }

    /**
     * Left empty, so partial updates with payloads change nothing on the card.
     */
    override fun onUpdateHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
    }

    /**
     * Caches the card's views once per holder for reuse on every bind.
     */
    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val image_new: ImageView = view.findViewById(R.id.image_new)
        val text_daohang: MediumTextView = view.findViewById(R.id.text_daohang)
        val text_address: MediumTextView = view.findViewById(R.id.text_address)
        val text_name: MediumTextView = view.findViewById(R.id.text_name)
        val text_type: MediumTextView = view.findViewById(R.id.text_type)
        val text_time: MediumTextView = view.findViewById(R.id.text_time)
        val text_order_number: MediumTextView = view.findViewById(R.id.text_order_number)
    }
}
