/*
 * Formatting helpers shared by dialogs: each turns numeric text into a string with one or two
 * decimal places, and returns a zero string for null or empty input.
 */
package com.valtavia.wxl.recovery.utils

import android.content.Context
import java.text.DecimalFormat

abstract class ProDialog(context: Context) : BaseDialog(context) {

    open fun StringToFormatToOne(str: String?): String? {
        if (str == null || str.length == 0) {
            return "0.0"
        } else {
            val f = DecimalFormat("#0.0")
            val doo = str.toDouble()
            return f.format(doo)
        }
    }

    open fun StringToFormatToTwo(str: String?): String? {
        if (str == null || str.length == 0) {
            return "0.00"
        } else {
            val f = DecimalFormat("#0.00")
            val doo = str.toDouble()
            return f.format(doo)
        }
    }

}
