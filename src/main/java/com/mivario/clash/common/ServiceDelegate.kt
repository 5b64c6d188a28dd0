/*
 * Binds to RemoteService as soon as it is constructed and publishes the connection through
 * serviceState. The state is null until the first callback, then holds the remote interface with a
 * status message, or a null interface after disconnection.
 */
package com.mivario.clash.common

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.mivario.clash.service.IRemoteInterface
import com.mivario.clash.service.RemoteService
import kotlinx.coroutines.flow.MutableStateFlow

class ServiceDelegate(private val onMessage: (String) -> Unit) : ServiceConnection {
    val serviceState = MutableStateFlow<Pair<IRemoteInterface?, String>?>(null)

    init {
        GlobalState.application.bindService(
            Intent(GlobalState.application, RemoteService::class.java),
            this,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        serviceState.value = IRemoteInterface.Stub.asInterface(binder) to "Service connected"
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        val message = "Service disconnected"
        // Only disconnection is also passed to onMessage; connection is reported through
        // serviceState alone.
        serviceState.value = null to message
        onMessage(message)
    }
}
