package com.valtavia.wxl.recovery.weight

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView

/**
 * A TextView in the bold weight of the app's typeface (approximated with a system typeface).
 */
class BoldTextView : TextView {

    constructor(context: Context) : super(context) {
        typeface = Typeface.DEFAULT_BOLD
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        typeface = Typeface.DEFAULT_BOLD
    }
}
