/*
 * Turns on read-only mode and logs an event before init. It then expects the event on the server,
 * the SDK marked uninitialised, and the SiloJob work present but no longer enqueued. The flag is
 * reset in finally, since it is a companion field that outlives the test.
 */
package io.teldano.hqsdkcore

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a class of its own: the shutdown stops the SDK for the rest of the process. */
@RunWith(RobolectricTestRunner::class)
class ReadOnlyTest : SdkTestBase() {

    @Test
    fun readOnlyModeShutsDownAfterTheUpload() {
        HQSdk.isReadOnly = true
        try {
            HQSdk.logEvent("read_only", "n" to 1)
            HQSdk.init(app, apiKey)
            waitFor("the event on the server") { server.events["read_only"] != null }
            waitFor("the shutdown") { !HQSdk.isInitialized }
            val work = WorkManager.getInstance(app)
            waitFor("the upload job scheduled and cancelled") {
                work.getWorkInfosByTag("SiloJob").get().let { jobs -> jobs.isNotEmpty() && jobs.none { it.state == WorkInfo.State.ENQUEUED } }
            }
        } finally {
            HQSdk.isReadOnly = false
        }
    }
}
