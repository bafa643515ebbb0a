/*
 * Tests two helpers directly, with no SDK or server. After a guard block throws, guard with the
 * same arguments must still run its next block. Two suppressSpam calls with the same key, made
 * close together, must run the work once.
 */
package io.teldano.hqsdkcore

import io.teldano.hqsdkcore.managers.DelayedStarter
import io.teldano.hqsdkcore.utils.guard
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the uploads rest on: one upload at a time, and one upload for a burst of events. */
@RunWith(RobolectricTestRunner::class)
class UploadRulesTest {

    @Test
    fun aFailedRunDoesNotKeepTheNextOneOut() = runBlocking {
        // runCatching swallows the IOException, so only the second call decides the test.
        runCatching { guard("in progress", "upload") { throw IOException("connection lost") } }

        var ran = false
        guard("in progress", "upload") { ran = true }
        assertTrue(ran)
    }

    @Test
    fun twoCallsOfABurstRunTheWorkOnce() {
        val runs = AtomicInteger()
        // Both calls share the key "burst" and the value 2000, and the second call comes 300 ms
        // after the first.
        DelayedStarter.suppressSpam("burst", 2000) { runs.incrementAndGet() }
        Thread.sleep(300)
        DelayedStarter.suppressSpam("burst", 2000) { runs.incrementAndGet() }

        // The sleep leaves time for any delayed run to happen before the runs are counted.
        Thread.sleep(3500)
        assertEquals(1, runs.get())
    }
}
