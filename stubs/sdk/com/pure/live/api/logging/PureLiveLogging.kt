// Stand-in for the PureLive liveness SDK (not served): log settings and sink.
package com.pure.live.api.logging

class PureLiveLogging(val enabled: Boolean, val verbose: Boolean, val listener: Listener?) {
    fun interface Listener {
        fun onLog(message: String)
    }
}
