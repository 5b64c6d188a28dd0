// Stand-in for Firebase Crashlytics, a crash-reporting service that can't be had here: it only
// keeps whether collection is enabled.
package com.google.firebase.crashlytics

object FirebaseCrashlytics {
    var isCrashlyticsCollectionEnabled = false
        private set

    fun getInstance() = this

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        isCrashlyticsCollectionEnabled = enabled
    }
}
