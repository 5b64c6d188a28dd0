// Stand-in for the proxy engine, a native library that can't be had here: it answers each action
// with the action itself, reports it as an event, and keeps the options while it runs.
package com.mivario.clash.core

import com.mivario.clash.service.models.VpnOptions

object Core {
    private var eventListener: ((String) -> Unit)? = null
    var options: VpnOptions? = null

    fun setEventListener(listener: ((String) -> Unit)?) {
        eventListener = listener
    }

    fun invokeAction(data: String): String {
        eventListener?.invoke(data)
        return data
    }

    fun start(options: VpnOptions) {
        this.options = options
    }

    fun stop() {
        options = null
    }
}
