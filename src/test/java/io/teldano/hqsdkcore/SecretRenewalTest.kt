/*
 * Checks that an upload still arrives after the server has forgotten the uuid's secret. The SDK
 * must end up holding a new secret, stored under API_SECRET, that matches the server's, and its
 * event table must be left empty.
 */
package io.teldano.hqsdkcore

import io.teldano.hqsdkcore.utils.hqmSp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a class of its own: uploads that the SDK starts outlive the test. */
@RunWith(RobolectricTestRunner::class)
class SecretRenewalTest : SdkTestBase() {

    @Test
    fun rejectedSecretIsRenewedAndTheUploadGoesThrough() {
        startSdk()
        val oldSecret = server.secretOf(uuid())!!
        server.dropSecret(uuid())

        HQSdk.logEvent("after_expiry", "n" to 1)

        waitFor("the event on the server", seconds = 30) { server.events["after_expiry"] != null }
        val newSecret = server.secretOf(uuid())
        assertTrue(newSecret != null && newSecret != oldSecret)
        assertEquals(newSecret, app.hqmSp().getString("API_SECRET", null))
        waitFor("the rows removed") { rows().isEmpty() }
    }
}
