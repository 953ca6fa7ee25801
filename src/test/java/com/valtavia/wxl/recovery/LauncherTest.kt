/*
 * Checks the first launch: the agreement dialog shows, accepting it closes the dialog and stores
 * the sign that Share.getSign returns, and a later launch shows no new dialog.
 */
package com.valtavia.wxl.recovery

import android.widget.TextView
import com.valtavia.wxl.recovery.base.Share
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class LauncherTest : AppTest() {

    @Test
    fun firstStartShowsTheAgreementUntilAccepted() {
        launch()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(true, dialog.isShowing)
        dialog.findViewById<TextView>(R.id.text_order_sure).performClick()
        assertFalse(dialog.isShowing)
        assertEquals("1111", Share.getSign(app))

        launch()
        // The latest dialog is still the first one, so the second launch created no dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
