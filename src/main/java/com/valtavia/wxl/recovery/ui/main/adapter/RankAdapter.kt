/*
 * Renders RankInfo entries as a leaderboard, each row with avatar, nickname, rank number and
 * monthly weight. onCreateView inflates item_rank into VH, which looks up six views once per
 * holder. onBindViewHolder styles the row by its list position and fills it from the entry, so the
 * highlighting follows list order rather than the rank field.
 */
package com.valtavia.wxl.recovery.ui.main.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.valtavia.wxl.recovery.R
import com.valtavia.wxl.recovery.base.ProBaseAdapter
import com.valtavia.wxl.recovery.info.RankInfo
import com.valtavia.wxl.recovery.weight.HeavyTextView
import com.valtavia.wxl.recovery.weight.MediumTextView
import com.wt.weiutils.utils.ImageUtil

class RankAdapter(context: Context, list: ArrayList<RankInfo>) :
    ProBaseAdapter<RankInfo>(context, list) {

    override fun onCreateView(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = inflater.inflate(R.layout.item_rank, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh: VH = holder as VH
        val info=list[position]

        // Positions 0, 1 and 2 each get their own color on text_rank and text1, and every later
        // row is grey. Every branch sets both views, so a recycled holder drops the previous row's
        // color.
        if (position==0){//根据排名设置不同的字体颜色
            vh.text_rank.setTextColor(Color.parseColor("#FEC547"))
            vh.text1.setTextColor(Color.parseColor("#FEC547"))
        }else if (position==1){
            vh.text_rank.setTextColor(Color.parseColor("#00B68B"))
            vh.text1.setTextColor(Color.parseColor("#00B68B"))
        }else if (position==2){
            vh.text_rank.setTextColor(Color.parseColor("#ED866F"))
            vh.text1.setTextColor(Color.parseColor("#ED866F"))
        }else{
            vh.text_rank.setTextColor(Color.parseColor("#999999"))
            vh.text1.setTextColor(Color.parseColor("#999999"))
        }

        // Only the first row shows image_jiang. Setting it to GONE in the other rows also takes it
        // out of the layout in reused holders.
        if (position==0){
            vh.image_jiang.visibility=View.VISIBLE
        }else{
            vh.image_jiang.visibility=View.GONE
        }

        ImageUtil.getInstance().loadCircleImage(context,vh.image_head,info.avatar)
        vh.text_name.setText(info.nickname)
        // The rank is converted to a string because setText given an Int reads it as a string
        // resource id.
        vh.text_rank.setText(info.rank.toString())
        // Prefixes the unit-formatted weight with a fixed label for this month's recycled weight.
        vh.text_weight.setText("本月回收重量："+info.sum_push_weight_to_unit)
    }

    override fun onUpdateHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        val text_rank = view.findViewById<HeavyTextView>(R.id.text_rank)
        val text1 = view.findViewById<HeavyTextView>(R.id.text1)
        val image_head = view.findViewById<ImageView>(R.id.image_head)
        val text_name = view.findViewById<MediumTextView>(R.id.text_name)
        val image_jiang = view.findViewById<ImageView>(R.id.image_jiang)
        val text_weight = view.findViewById<MediumTextView>(R.id.text_weight)
    }
}
