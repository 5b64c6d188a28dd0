/*
 * Holds the application instance; reading it before assignment throws.
 */
package com.mivario.clash.common

import android.app.Application

object GlobalState {
    lateinit var application: Application
}
