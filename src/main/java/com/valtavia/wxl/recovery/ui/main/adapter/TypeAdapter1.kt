/*
 * Lists TypeInfo categories as single text rows, with the background marking the highlighted one.
 * onCreateView inflates item_type1 into VH, which holds only text_name. onBindViewHolder sets the
 * background from status and the text from title.
 */
package com.valtavia.wxl.recovery.ui.main.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.ProBaseAdapter
import com.valtavia.wxl.recovery.info.TypeInfo
import com.valtavia.wxl.recovery.weight.MediumTextView

class TypeAdapter1(context: Context, list: ArrayList<TypeInfo>) :
    ProBaseAdapter<TypeInfo>(context, list) {

    override fun onCreateView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View =
            inflater.inflate(R.layout.item_type1, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh: VH = holder as VH

        val info = list[position]

        // Status 1 gives a white background and any other value gives a light grey one. Both
        // branches assign the color because holders are recycled and would otherwise keep an
        // earlier row's background.
        if (info.status==1){//1 是高亮
            vh.text_name.setBackgroundColor(Color.parseColor("#ffffff"))
        }else{
            vh.text_name.setBackgroundColor(Color.parseColor("#F7F7F7"))
        }

        vh.text_name.setText(info.title)
    }

    override fun onUpdateHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val text_name = view.findViewById<MediumTextView>(R.id.text_name)
    }
}
