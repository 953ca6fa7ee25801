package com.valtavia.wxl.recovery.weight

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.EditText

/**
 * An EditText in the medium weight of the app's typeface (approximated with a system typeface).
 */
class MediumEditView : EditText {

    constructor(context: Context) : super(context) {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    }
}
