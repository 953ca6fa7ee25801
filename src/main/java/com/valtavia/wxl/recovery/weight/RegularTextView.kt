package com.valtavia.wxl.recovery.weight

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView in the regular weight of the app's typeface (approximated with a system typeface).
 */
class RegularTextView : TextView {

    constructor(context: Context) : super(context) {
        typeface = Typeface.DEFAULT
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        typeface = Typeface.DEFAULT
    }
}
