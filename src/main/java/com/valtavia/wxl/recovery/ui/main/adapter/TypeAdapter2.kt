/*
 * Lists the TypeInfo.RecycleitemBean items of a category, each showing a title plus a check image
 * when it is selected. onCreateView inflates item_type2 into VH, which holds the image and text
 * views. onBindViewHolder shows or hides the image according to status, then sets the title.
 */
package com.valtavia.wxl.recovery.ui.main.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.ProBaseAdapter
import com.valtavia.wxl.recovery.info.TypeInfo
import com.valtavia.wxl.recovery.weight.MediumTextView

class TypeAdapter2(context: Context, list: ArrayList<TypeInfo.RecycleitemBean>) :
    ProBaseAdapter<TypeInfo.RecycleitemBean>(context, list) {

    override fun onCreateView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = inflater.inflate(R.layout.item_type2, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh: VH = holder as VH
        val info=list[position]
        // Status 1 shows image_choose and any other value hides it with GONE, which resets reused
        // holders.
        if (info.status==1){//取消和选中
            vh.image_choose.visibility=View.VISIBLE
        }else{
            vh.image_choose.visibility=View.GONE
        }

        // Writes the title to the info log under the tag kestrel each time a row is bound.
        Log.i("kestrel","info.title==============>"+info.title)
        vh.text_name.setText(info.title)
    }

    override fun onUpdateHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val image_choose = view.findViewById<ImageView>(R.id.image_choose)
        val text_name = view.findViewById<MediumTextView>(R.id.text_name)
    }
}
