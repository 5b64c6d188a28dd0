/*
 * Drives RemoteService through Service over a Robolectric binding. The tests check the run time
 * and notification lifecycle, chunked answers, event delivery until the listener is removed, and
 * the crash-collection toggle. They also check that calls fail quickly after a disconnect and
 * recover on reconnection.
 */
package com.mivario.clash

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivario.clash.common.ServiceDelegate
import com.mivario.clash.service.RemoteService
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Before
    fun connect() = connectRemoteService()

    /**
     * Null when no notification with NOTIFICATION_ID is posted, including after stopService
     * cancels it.
     */
    private fun title() = shadowOf(remoteService.getSystemService(NotificationManager::class.java))
        .getNotification(RemoteService.NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TITLE)

    private suspend fun answer(action: String): String? {
        var answer: String? = null
        // getOrThrow turns a failed call into a test failure; the answer is whatever the callback
        // received last.
        Service.invokeAction(action) { answer = it }.getOrThrow()
        return answer
    }

    @Test
    fun startRunTimeTitleAndStop(): Unit = runBlocking {
        // Stopping while stopped returns 0, and setting params then posts nothing because runTime
        // is 0.
        assertEquals(0L, Service.stopService())
        Service.updateNotificationParams(NotificationParams("Before")).getOrThrow()
        assertEquals(null, title())
        assertEquals(1234L, Service.startService(VpnOptions(7890), 1234))
        assertEquals(1234L, Service.getRunTime())
        assertEquals("Before", title())
        Service.updateNotificationParams(NotificationParams("Running")).getOrThrow()
        assertEquals("Running", title())
        assertEquals(1234L, Service.stopService())
        assertEquals(0L, Service.getRunTime())
        assertEquals(null, title())
    }

    @Test
    fun answerSpanningChunksArrivesWhole(): Unit = runBlocking {
        // € is 3 UTF-8 bytes, so this is 196608 bytes: three chunks whose boundaries split
        // characters, since 65536 is not a multiple of 3.
        val text = "€".repeat(RemoteService.CHUNK_SIZE)
        assertTrue(answer(text) == text)
        // Empty text still produces one final empty chunk, and the empty answer must come through.
        assertEquals("", answer(""))
    }

    @Test
    fun eventsReachTheListenerUntilRemoved(): Unit = runBlocking {
        val events = mutableListOf<String?>()
        Service.setEventListener { events.add(it) }.getOrThrow()
        // Core reports each action as an event, so each answer call should add exactly one entry.
        answer("first")
        answer("second")
        Service.setEventListener(null).getOrThrow()
        answer("third")
        assertEquals(listOf("first", "second"), events)
    }

    @Test
    fun crashReportingTurnsOnAndOff(): Unit = runBlocking {
        Service.setCrashlytics(true).getOrThrow()
        assertTrue(FirebaseCrashlytics.isCrashlyticsCollectionEnabled)
        Service.setCrashlytics(false).getOrThrow()
        assertEquals(false, FirebaseCrashlytics.isCrashlyticsCollectionEnabled)
    }

    @Test
    fun disconnectFailsCallsAtOnceUntilReconnected(): Unit = runBlocking {
        // Reaches the delegate field by reflection; it holds a Lazy whose value is the
        // ServiceDelegate in use.
        val field = Service::class.java.getDeclaredField("delegate").apply { isAccessible = true }
        val connection = (field.get(Service) as Lazy<*>).value as ServiceDelegate
        val messages = mutableListOf<String>()
        Service.logCallback = { messages.add(it) }
        connection.onServiceDisconnected(null)
        val started = System.currentTimeMillis()
        assertEquals("Service disconnected", Service.invokeAction("a") {}.exceptionOrNull()?.message)
        assertEquals(0L, Service.getRunTime())
        assertEquals(0L, Service.startService(VpnOptions(7890), 1234))
        // Calls must fail without waiting for the lost service; one second is the bound.
        assertTrue(System.currentTimeMillis() - started < 1000)
        assertEquals(listOf("Service disconnected"), messages)
        // Hands over a fresh binder from the same service, after which calls succeed again.
        connection.onServiceConnected(null, remoteService.onBind(null))
        assertEquals("a", answer("a"))
    }
}
