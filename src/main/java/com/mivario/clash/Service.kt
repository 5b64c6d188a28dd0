/*
 * Wraps a remote service behind suspend calls that each return a Result, a Long or a default
 * value. Every public method waits for the first non-null pair from the delegate's serviceState
 * flow and destructures it into a remote and a message. A null remote becomes an exception
 * carrying that message, and a 5000 ms timeout bounds the wait. Chunked replies are buffered until
 * an end flag arrives, then merged into one string for the plugin callback. Calls that report a
 * Long through a callback are turned into suspensions by awaitIResultInterface.
 */
package com.mivario.clash

import com.mivario.clash.common.ServiceDelegate
import com.mivario.clash.common.mergeToString
import com.mivario.clash.plugins.PluginCallback
import com.mivario.clash.service.IAckInterface
import com.mivario.clash.service.ICallbackInterface
import com.mivario.clash.service.IEventInterface
import com.mivario.clash.service.IResultInterface
import com.mivario.clash.service.models.NotificationParams
import com.mivario.clash.service.models.VpnOptions
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

object Service {
    /**
     * The delegate is built on the first call that reads delegate.value, and it forwards service
     * messages to handleServiceMessage.
     */
    private val delegate: Lazy<ServiceDelegate> =
        lazy { ServiceDelegate(::handleServiceMessage) }

    /**
     * When this is null, messages from the delegate are dropped.
     */
    var logCallback: ((String) -> Unit)? = null

    private fun handleServiceMessage(message: String) {
        logCallback?.invoke(message)
    }

    suspend fun invokeAction(
        data: String,
        callback: PluginCallback,
    ): Result<Unit> {
        // The result arrives in chunks; the last one is flagged with end = true.
        val chunks = mutableListOf<ByteArray>()
        // runCatching also catches the TimeoutCancellationException from withTimeout, so a timeout
        // reaches the caller as a failed Result rather than a thrown exception.
        return runCatching {
            withTimeout(5000) {
                // first() suspends until a non-null state is emitted. If that state holds no
                // service, the Exception built from its message becomes the failure.
                delegate.value.serviceState.filterNotNull().first().let { (service, message) ->
                    service?.let { remote ->
                        withContext(Dispatchers.Default) {
                            remote.invokeAction(
                                data,
                                object : ICallbackInterface.Stub() {
                                    override fun onChunk(
                                        byteArray: ByteArray?, end: Boolean, ack: IAckInterface?
                                    ) {
                                        // A null chunk is stored as an empty array, so it adds
                                        // nothing to the merged text.
                                        chunks.add(byteArray ?: byteArrayOf())
                                        // Each chunk is acknowledged only after it has been
                                        // stored.
                                        ack?.acknowledge()
                                        if (end) {
                                            // The callback fires once, with every chunk received
                                            // for this call merged in arrival order.
                                            callback.invoke(chunks.mergeToString())
                                        }
                                    }

                                }
                            )
                        }
                    } ?: throw Exception(message)
                }
            }
        }
    }

    suspend fun getRunTime(): Long {
        // Any failure, whether a timeout, a missing service or a remote error, is reported as 0L
        // instead of being thrown.
        return runCatching {
            withTimeout(5000) {
                delegate.value.serviceState.filterNotNull().first().let { (service, message) ->
                    service?.let { remote ->
                        withContext(Dispatchers.Default) {
                            remote.getRunTime()
                        }
                    } ?: throw Exception(message)
                }
            }
        }.getOrNull() ?: 0L
    }


    suspend fun setCrashlytics(enable: Boolean): Result<Unit> {
        // The remote call's own result is discarded; only success or failure is reported.
        return runCatching {
            withTimeout(5000) {
                delegate.value.serviceState.filterNotNull().first().let { (service, message) ->
                    service?.let { remote ->
                        withContext(Dispatchers.Default) {
                            remote.setCrashlytics(enable)
                        }
                    } ?: throw Exception(message)
                }
            }
        }

    }

    suspend fun updateNotificationParams(
        params: NotificationParams
    ): Result<Unit> {
        // This follows the same wait-then-call pattern as the other methods, with the params
        // passed to the remote unchanged.
        return runCatching {
            withTimeout(5000) {
                delegate.value.serviceState.filterNotNull().first()
                    .let { (service, message) ->
                        service?.let { remote ->
                            withContext(Dispatchers.Default) {
                                remote.updateNotificationParams(params)
                            }
                        } ?: throw Exception(message)
                    }
            }
        }
    }

    suspend fun startService(
        options: VpnOptions,
        runTime: Long,
    ): Long {
        // The Long comes from the remote's onResult callback, not from a return value, and any
        // failure yields 0.
        return runCatching {
            withTimeout(5000) {
                delegate.value.serviceState.filterNotNull().first().let { (service, message) ->
                    service?.let { remote ->
                        withContext(Dispatchers.Default) {
                            // The timeout keeps running while this suspension waits, so a reply
                            // that never comes is cut off at 5000 ms.
                            awaitIResultInterface {
                                remote.startService(
                                    options,
                                    runTime,
                                    it
                                )
                            }
                        }
                    } ?: throw Exception(message)
                }
            }
        }.getOrDefault(0)
    }

    suspend fun stopService(): Long {
        // As in startService, a failure or timeout returns 0 rather than throwing.
        return runCatching {
            withTimeout(5000) {
                delegate.value.serviceState.filterNotNull().first().let { (service, message) ->
                    service?.let { remote ->
                        withContext(Dispatchers.Default) {
                            awaitIResultInterface {
                                remote.stopService(it)
                            }
                        }
                    } ?: throw Exception(message)
                }
            }
        }.getOrDefault(0)
    }

    suspend fun setEventListener(
        listener: PluginCallback?
    ): Result<Unit> {
        // Event payloads are collected per id until their last chunk arrives.
        val chunks = hashMapOf<String, MutableList<ByteArray>>()
        return runCatching {
            withTimeout(5000) {
                delegate.value.serviceState.filterNotNull().first().let { (service, message) ->
                    service?.let { remote ->
                        withContext(Dispatchers.Default) {
                            // A null listener is sent to the remote as null instead of as a stub.
                            remote.setEventListener(
                                listener?.let {
                                    object : IEventInterface.Stub() {
                                        override fun onEvent(
                                            id: String, byteArray: ByteArray?, end: Boolean,
                                            ack: IAckInterface?
                                        ) {
                                            // Buffers are kept per id, so interleaved events do
                                            // not mix. For example, a chunk for id a, then one for
                                            // b, then a's end merges only a's chunks.
                                            if (chunks[id] == null) {
                                                chunks[id] = mutableListOf()
                                            }
                                            chunks[id]?.add(byteArray ?: byteArrayOf())
                                            ack?.acknowledge()
                                            if (end) {
                                                listener.invoke(chunks[id]?.mergeToString())
                                                // The buffer is removed after delivery, so a reused
                                                // id starts empty and finished events do not pile up
                                                // in the map.
                                                chunks.remove(id)
                                            }
                                        }
                                    }
                                })
                        }
                    } ?: throw Exception(message)
                }
            }
        }
    }

    /**
     * Runs function with a one-shot IResultInterface and suspends until onResult supplies the
     * Long.
     */
    private suspend fun awaitIResultInterface(function: (IResultInterface) -> Unit): Long =
        suspendCancellableCoroutine { continuation ->
            val callback = object : IResultInterface.Stub() {
                override fun onResult(data: Long) {
                    // The isActive check means a second onResult, or one arriving after
                    // cancellation, does nothing instead of resuming the continuation again.
                    if (continuation.isActive) {
                        continuation.resume(data)
                    }
                }
            }

            try {
                function(callback)
            } catch (e: Exception) {
                // Only exceptions thrown synchronously by function end up here. If function
                // returns but onResult never arrives, the coroutine waits until cancelled.
                if (continuation.isActive) {
                    continuation.resumeWithException(
                        e
                    )
                }
            }
        }
}
