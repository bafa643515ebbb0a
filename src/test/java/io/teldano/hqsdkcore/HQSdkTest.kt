/*
 * Starts the SDK and checks each effect of init. The secret the server issued for this uuid must
 * be stored, and the upload cipher must exist. A uid request broadcast must have gone out with the
 * package name and the flag that reaches stopped apps. The SiloJob work must be enqueued. A second
 * init must then reuse the stored uuid.
 */
package io.teldano.hqsdkcore

import android.content.Intent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import io.teldano.hqsdkcore.api.impl.HqmApi
import io.teldano.hqsdkcore.receivers.UuidReceiver
import io.teldano.hqsdkcore.utils.hqmSp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HQSdkTest : SdkTestBase() {

    @Test
    fun initRegistersAndStartsTheJobs() {
        startSdk()

        val uuid = uuid()
        assertEquals(server.secretOf(uuid), app.hqmSp().getString("API_SECRET", null))
        assertNotNull(HqmApi.cipherInstance)
        val request = shadowOf(app).broadcastIntents.first { it.action == UuidReceiver.UID_REQUEST }
        assertEquals(app.packageName, request.getStringExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY))
        assertTrue(request.flags and Intent.FLAG_INCLUDE_STOPPED_PACKAGES != 0)
        waitFor("the upload job") {
            WorkManager.getInstance(app).getWorkInfosByTag("SiloJob").get().any { it.state == WorkInfo.State.ENQUEUED }
        }

        HQSdk.init(app, apiKey)
        assertEquals("a second start keeps the uuid", uuid, uuid())
    }
}
