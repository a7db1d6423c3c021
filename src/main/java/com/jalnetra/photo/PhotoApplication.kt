/*
 * Sets up the app logger and then the crash handler when the application process starts.
 */
package com.jalnetra.photo

import android.app.Application

class PhotoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLogger.init(this)
        CrashHandler.install(this)
    }
}
