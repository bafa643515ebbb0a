package io.teldano.hqsdkcore

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a class of its own: the shutdown stops the SDK for the rest of the process. */
@RunWith(RobolectricTestRunner::class)
class ShutdownTest : SdkTestBase() {

    @Test
    fun shutdownCancelsTheScheduledWork() {
        startSdk()
        val work = WorkManager.getInstance(app)
        waitFor("the upload job") { work.getWorkInfosByTag("SiloJob").get().any { it.state == WorkInfo.State.ENQUEUED } }

        HQSdk.shutdown(app)

        waitFor("the job cancelled") { work.getWorkInfosByTag("SiloJob").get().all { it.state == WorkInfo.State.CANCELLED } }
        assertFalse(HQSdk.isInitialized)
    }
}
