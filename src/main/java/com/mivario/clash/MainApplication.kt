/*
 * Stores the application in GlobalState at startup, before anything reads it.
 */
package com.mivario.clash

import android.app.Application
import com.mivario.clash.common.GlobalState

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        GlobalState.application = this
    }
}
