/*
 * Hosts Core behind a bound binder: clients start and stop it, adjust the notification and crash
 * collection, and send actions whose answers come back through a callback. runTime acts as the
 * running flag, nonzero only between startService and stopService, and it decides whether a title
 * change re-posts the notification. Answers and Core events both leave through sendChunks, which
 * holds the sending thread until each chunk is acknowledged.
 */
package com.mivario.clash.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.mivario.clash.core.Core
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import java.util.concurrent.CountDownLatch

class RemoteService : Service() {
    /**
     * Zero means stopped; startService stores the caller's value and stopService hands it back
     * before resetting.
     */
    private var runTime = 0L
    private var notificationParams: NotificationParams? = null
    /**
     * Incremented once per event, so all chunks of one event share an id and separate events
     * differ.
     */
    private var eventId = 0

    private val notificationManager by lazy { getSystemService(NotificationManager::class.java) }

    override fun onCreate() {
        super.onCreate()
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Service", NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onBind(intent: Intent?): IBinder = object : IRemoteInterface.Stub() {
        override fun invokeAction(data: String, callback: ICallbackInterface) {
            sendChunks(Core.invokeAction(data), callback::onChunk)
        }

        override fun getRunTime() = this@RemoteService.runTime

        override fun setCrashlytics(enable: Boolean) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enable)
        }

        override fun updateNotificationParams(params: NotificationParams) {
            notificationParams = params
            if (this@RemoteService.runTime != 0L) showNotification()
        }

        override fun startService(options: VpnOptions, runTime: Long, result: IResultInterface) {
            Core.start(options)
            this@RemoteService.runTime = runTime
            showNotification()
            result.onResult(runTime)
        }

        override fun stopService(result: IResultInterface) {
            // Read before the reset so the caller gets the run time that just ended, or 0 if
            // nothing was running.
            val ended = this@RemoteService.runTime
            Core.stop()
            this@RemoteService.runTime = 0
            notificationManager.cancel(NOTIFICATION_ID)
            result.onResult(ended)
        }

        override fun setEventListener(listener: IEventInterface?) {
            Core.setEventListener(listener?.let {
                { event ->
                    val id = (++eventId).toString()
                    sendChunks(event) { chunk, end, ack -> listener.onEvent(id, chunk, end, ack) }
                }
            })
        }
    }

    /**
     * The title is null until updateNotificationParams has been called.
     */
    private fun showNotification() {
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(notificationParams?.title)
            .build()
        notificationManager.notify(NOTIFICATION_ID, notification)
    }

    // Sends UTF-8 chunks, the last with end = true, each after the previous one is acknowledged.
    private fun sendChunks(text: String, send: (ByteArray, Boolean, IAckInterface) -> Unit) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        var offset = 0
        do {
            // Example: 196608 bytes are sent at offsets 0, 65536 and 131072, with end true only on
            // the last; empty text still sends one empty chunk with end true.
            val end = offset + CHUNK_SIZE >= bytes.size
            val acknowledged = CountDownLatch(1)
            send(
                bytes.copyOfRange(offset, minOf(offset + CHUNK_SIZE, bytes.size)),
                end,
                object : IAckInterface.Stub() {
                    override fun acknowledge() = acknowledged.countDown()
                }
            )
            // The receiver must call acknowledge for sending to continue, which keeps chunks from
            // overtaking each other.
            acknowledged.await()
            offset += CHUNK_SIZE
        } while (!end)
    }

    companion object {
        const val CHUNK_SIZE = 64 * 1024
        const val NOTIFICATION_ID = 1
        private const val CHANNEL_ID = "service"
    }
}
