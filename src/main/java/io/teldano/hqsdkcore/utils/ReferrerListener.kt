/*
 * Callback for a referrer lookup: it gets the referrer string on success, or onFailed.
 */
package io.teldano.hqsdkcore.utils

interface ReferrerListener {
    fun onReferrerReceived(referrer: String)

    fun onFailed()
}
