/*
 * Sets up Robolectric so binding to RemoteService yields the binder of one created service
 * instance. It then runs one pass through the Service calls, printing each result.
 */
package com.mivario.clash

import android.content.ComponentName
import android.content.Intent
import com.mivario.clash.service.RemoteService
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Created once: `Service` binds once per run. */
val remoteService by lazy { Robolectric.buildService(RemoteService::class.java).create().get() }

/** The host's part: Robolectric starts no service on bindService. */
fun connectRemoteService() {
    val application = RuntimeEnvironment.getApplication()
    // Maps the RemoteService component to this binder, so later bindService calls receive it.
    shadowOf(application).setComponentNameAndServiceForBindService(
        ComponentName(application, RemoteService::class.java), remoteService.onBind(Intent())
    )
    // Makes bindService call onServiceConnected directly, instead of posting it to the main
    // looper.
    shadowOf(application).setBindServiceCallsOnServiceConnectedDirectly(true)
}

@RunWith(RobolectricTestRunner::class)
class ServiceExample {
    @Test
    fun run(): Unit = runBlocking {
        connectRemoteService()
        // Set first so events raised by the later invokeAction get printed.
        Service.setEventListener { println("event: $it") }
        println("started: " + Service.startService(VpnOptions(7890), System.currentTimeMillis()))
        // The action comes from the "action" system property, defaulting to an empty string.
        Service.invokeAction(System.getProperty("action") ?: "") { println("answer: $it") }
        println("title set: " + Service.updateNotificationParams(NotificationParams("Running")))
        println("stopped: " + Service.stopService())
    }
}
