package io.teldano.hqsdkcore

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a class of its own: uploads that the SDK starts outlive the test. */
@RunWith(RobolectricTestRunner::class)
class ChunkedUploadTest : SdkTestBase() {

    @Test
    fun moreThan256KbGoInMoreThanOneRequest() {
        startSdk()
        val big = "x".repeat(10 * 1024)
        repeat(30) { HQSdk.logEvent("bulk", "i" to it, "pad" to big) }

        waitFor("all 30 events on the server", seconds = 40) { server.events["bulk"]?.size == 30 }
        assertTrue(server.requests.getValue("/sdk/silo") >= 2)
        waitFor("the rows removed") { rows().isEmpty() }
    }
}
