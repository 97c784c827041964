// Stand-in for the PureLive liveness SDK (not served).
package com.pure.live.core

interface StatusListener<T> {
    fun onSuccess(result: T?)

    fun onError(throwable: Throwable)
}
