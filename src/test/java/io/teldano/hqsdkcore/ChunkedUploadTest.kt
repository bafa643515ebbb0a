package io.teldano.hqsdkcore

import org.junit.Assert.assertNull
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

    @Test
    fun tooLargeChunkIsDroppedAndTheRestArrives() {
        startSdk()
        HQSdk.logEvent("huge", "pad" to "y".repeat(1200 * 1024))
        waitFor("the huge row stored") { rows().isNotEmpty() }
        repeat(3) { HQSdk.logEvent("small", "i" to it) }

        waitFor("the small events on the server", seconds = 40) { server.events["small"]?.size == 3 }
        waitFor("the rows removed") { rows().isEmpty() }
        assertNull(server.events["huge"])
    }
}
