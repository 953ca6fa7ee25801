package com.valtavia.wxl.recovery

import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command (not one of the tests): starts the backend stand-in, launches the
 * app's launcher activity from the manifest in Robolectric against it and prints what the screen
 * shows. Run with: mvn test -Dtest=StartApp
 */
class StartApp : AppTest() {
    @Test
    fun start() {
        out.println("Backend stand-in listening on ${System.getProperty("recovery.ip")}")
        val activity = launch()
        val screen = texts(activity.window.decorView) +
            ShadowDialog.getShownDialogs().filter { it.isShowing }.flatMap { texts(it.window!!.decorView) }
        System.setOut(out)
        println("${activity.javaClass.simpleName} shows:")
        screen.forEach { println("  $it") }
    }
}
