/*
 * With no Play Store service installed, enabling referrer tracking must end in a single onFailed
 * call and leave the referrer history empty. The listener is set before tracking starts so the
 * failure cannot be missed.
 */
package io.teldano.hqsdkcore

import io.teldano.hqsdkcore.managers.ReferrerManager
import io.teldano.hqsdkcore.utils.ReferrerListener
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a class of its own: referrer tracking starts once in a process. */
@RunWith(RobolectricTestRunner::class)
class GoogleReferrerUnavailableTest : SdkTestBase() {

    @Test
    fun withoutThePlayStoreTheListenerHearsOfTheFailure() {
        val heard = mutableListOf<String>()
        ReferrerManager.setReferrerListener(object : ReferrerListener {
            override fun onReferrerReceived(referrer: String) { heard.add(referrer) }
            override fun onFailed() { heard.add("failed") }
        })

        ReferrerManager.enableReferrerTracking(app)

        waitFor("the failure") { heard.isNotEmpty() }
        assertEquals(listOf("failed"), heard)
        assertEquals("", HQSdk.getAllReferrers(app))
    }
}
