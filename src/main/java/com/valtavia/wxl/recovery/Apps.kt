package com.valtavia.wxl.recovery

import android.app.Application

/**
 * The application; the manifest names it. It keeps its instance for the static helpers.
 */
class Apps : Application() {

    override fun onCreate() {
        super.onCreate()
        apps = this
    }

    companion object {
        private lateinit var apps: Apps

        fun getApps(): Apps {
            return apps
        }

        /**
         * The display width in pixels.
         */
        fun getPhoneWidth(): Int {
            return apps.resources.displayMetrics.widthPixels
        }
    }
}
