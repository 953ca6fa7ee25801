/*
 * Shows MessageInfo entries as rows of amount, time and memo, built on ProBaseAdapter, which
 * supplies inflater, list and context. onCreateView inflates item_quota and wraps it in VH, which
 * looks up the three text views once per holder. onBindViewHolder then fills that holder from the
 * entry at its position, picking the sign and color of the amount from the entry's type.
 */
package com.valtavia.wxl.recovery.ui.main.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.ProBaseAdapter
import com.valtavia.wxl.recovery.info.MessageInfo
import com.valtavia.wxl.recovery.weight.MediumTextView

class QuotaAdapter(context: Context, list: ArrayList<MessageInfo>) :
    ProBaseAdapter<MessageInfo>(context, list) {

    override fun onCreateView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            inflater.inflate(R.layout.item_quota, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh: VH = holder as VH

        val info=list[position]


        // Type 1 gets a minus prefix in grey and any other type gets a plus in green, so type 1
        // with money 20 reads "- 20". Both branches set the color because holders are reused for
        // other rows.
        if (info.type==1){//先靠类型判断是正负
            vh.text_quota_price.setText("- "+info.money)
            vh.text_quota_price.setTextColor(Color.parseColor("#999999"))
        }else{
            vh.text_quota_price.setText("+ "+info.money)
            vh.text_quota_price.setTextColor(Color.parseColor("#00B68B"))
        }


        vh.text_time.setText(info.createdate)
        vh.text_name.setText(info.memo)

    }

    override fun onUpdateHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val text_quota_price = view.findViewById<MediumTextView>(R.id.text_quota_price)
        val text_name = view.findViewById<MediumTextView>(R.id.text_name)
        val text_time = view.findViewById<MediumTextView>(R.id.text_time)
    }
}
