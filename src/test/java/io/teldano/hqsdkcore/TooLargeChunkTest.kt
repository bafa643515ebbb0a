package io.teldano.hqsdkcore

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a class of its own: uploads that the SDK starts outlive the test. */
@RunWith(RobolectricTestRunner::class)
class TooLargeChunkTest : SdkTestBase() {

    @Test
    fun tooLargeChunkIsDroppedAndTheRestArrives() {
        startSdk()
        // 1200 KB of padding is more than the default maxSiloBodyBytes of 1024 * 1024, so any body
        // carrying it gets 413.
        HQSdk.logEvent("huge", "pad" to "y".repeat(1200 * 1024))
        // Waiting here makes sure the huge row is stored before the small events are logged.
        waitFor("the huge row stored") { rows().isNotEmpty() }
        repeat(3) { HQSdk.logEvent("small", "i" to it) }

        waitFor("the small events on the server", seconds = 40) { server.events["small"]?.size == 3 }
        waitFor("the rows removed") { rows().isEmpty() }
        assertNull(server.events["huge"])
    }
}
