package com.valtavia.wxl.recovery.weight

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Five stars in a row; setSelectedNumber colours the first ones.
 */
class RatingBar : LinearLayout {

    private val stars = ArrayList<TextView>()

    constructor(context: Context) : super(context) {
        addStars()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addStars()
    }

    private fun addStars() {
        orientation = HORIZONTAL
        for (i in 0 until 5) {
            val star = TextView(context)
            star.text = "★"
            star.textSize = 20f
            star.setTextColor(Color.parseColor("#DDDDDD"))
            addView(star)
            stars.add(star)
        }
    }

    /**
     * Colours the first number stars and greys the rest, e.g. 3 gives ★★★ in yellow then two grey.
     */
    fun setSelectedNumber(number: Int) {
        for (i in stars.indices) {
            if (i < number) {
                stars[i].setTextColor(Color.parseColor("#FEC547"))
            } else {
                stars[i].setTextColor(Color.parseColor("#DDDDDD"))
            }
        }
    }
}
