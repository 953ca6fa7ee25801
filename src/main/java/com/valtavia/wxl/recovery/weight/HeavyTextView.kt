package com.valtavia.wxl.recovery.weight

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView in the heavy weight of the app's typeface (approximated with a system typeface).
 */
class HeavyTextView : TextView {

    constructor(context: Context) : super(context) {
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
    }
}
