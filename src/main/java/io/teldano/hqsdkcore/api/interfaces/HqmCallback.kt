package io.teldano.hqsdkcore.api.interfaces

/**
 * Handed in by the app to receive the result of an asynchronous call.
 */
interface HqmCallback<T> {
    fun onSuccess(result: T)

    fun onError(throwable: Throwable)
}
