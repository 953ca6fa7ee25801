/*
 * Shows delivery records in a RecyclerView, one card per DeliveryInfo.ListBean. Binding rebuilds
 * the card's FlexboxLayout with one inflated child per detail_list entry, then sets the date and
 * status text. manager_status decides whether the confirm row linear_sure is shown. Only status 2
 * shows it and wires text_syre to the shared click listener, with the row position as its tag so
 * the listener can find the record in list. onUpdateHolder repeats only the status part and leaves
 * the flex children as they are.
 */
package com.valtavia.wxl.recovery.ui.main.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.BaseAdapter
import com.valtavia.wxl.recovery.info.DeliveryInfo
import com.valtavia.wxl.recovery.weight.BoldTextView
import com.valtavia.wxl.recovery.weight.MediumTextView

class DeliverySuccessAdapter(context: Context, list: ArrayList<DeliveryInfo.ListBean>, click: View.OnClickListener) : BaseAdapter<DeliveryInfo.ListBean>(context, list, click) {

    override fun onCreateView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_delivery_success, parent, false)
        return VH(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as VH
        val listBean = list[position]
        var view: View
        // Clearing first is needed because holders are recycled. Without it, the children of an
        // earlier record would stay and the new ones would be appended after them.
        holder.flex_second.removeAllViews()
        for (detail in listBean.detail_list) {
            // The child is inflated with a null parent, so on addView the FlexboxLayout gives it
            // default layout params.
            view = LayoutInflater.from(context).inflate(R.layout.item_delivery_second, null)
            // For example, push_weight 12 and unit kg give the fixed label followed by "12kg".
            view.findViewById<MediumTextView>(R.id.text_shishou).text = "实收${detail.push_weight}${detail.unit}"
            view.findViewById<MediumTextView>(R.id.text_name).text = detail.name
            view.findViewById<MediumTextView>(R.id.text_weight).text = "${detail.weight}${detail.unit}"
            holder.flex_second.addView(view)
        }
        holder.text_jiao_time.text = listBean.pushdate
        holder.text_type.text = listBean.status_text
        // Only status 2 shows the confirm row; statuses 0, 1 and 3 hide it.
        if (listBean.manager_status == 0) {
            holder.linear_sure.visibility = View.GONE
        } else if (listBean.manager_status == 1) {
            holder.linear_sure.visibility = View.GONE
        } else if (listBean.manager_status == 2) {
            // The tag is rewritten on every bind because a recycled holder may still carry another
            // row's position.
            holder.text_syre.tag = position
            holder.text_syre.setOnClickListener(click)
            holder.linear_sure.visibility = View.VISIBLE
        } else if (listBean.manager_status == 3) {
            holder.linear_sure.visibility = View.GONE
        }
    }

    /**
     * Refreshes only the status text and the confirm row, skipping the rebuild of the flex
     * children; payloads are not read.
     */
    override fun onUpdateHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        holder as VH
        val listBean = list[position]
        holder.text_type.text = listBean.status_text
        if (listBean.manager_status == 0) {
            holder.linear_sure.visibility = View.GONE
        } else if (listBean.manager_status == 1) {
            holder.linear_sure.visibility = View.GONE
        } else if (listBean.manager_status == 2) {
            holder.text_syre.tag = position
            holder.text_syre.setOnClickListener(click)
            holder.linear_sure.visibility = View.VISIBLE
        } else if (listBean.manager_status == 3) {
            holder.linear_sure.visibility = View.GONE
        }
    }

    /**
     * Looks up the card's views once per holder, so binding does not search the view tree again.
     */
    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val flex_second: FlexboxLayout = view.findViewById(R.id.flex_second)
        val text_jiao_time: MediumTextView = view.findViewById(R.id.text_jiao_time)
        val text_type: MediumTextView = view.findViewById(R.id.text_type)
        val text_syre: BoldTextView = view.findViewById(R.id.text_syre)
        val linear_sure: LinearLayout = view.findViewById(R.id.linear_sure)
    }
}
