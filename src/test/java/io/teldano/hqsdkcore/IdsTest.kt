/*
 * Opens the queue before each test and checks two id sources. After Amplitude is initialised with
 * a user id, saveUserId must queue that id with a device id under AMP_SWSDK_USER_ID. After Branch
 * is set up, its event must be absent at six seconds and present later, carrying utc.
 */
package io.teldano.hqsdkcore

import com.amplitude.api.Amplitude
import io.branch.referral.Branch
import io.teldano.hqsdkcore.managers.BranchManager
import io.teldano.hqsdkcore.managers.IdManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IdsTest : SdkTestBase() {

    @Before
    fun openTheQueue() = openQueue()

    @Test
    fun amplitudeIdsAreQueued() {
        Amplitude.getInstance().initialize(app, "amplitude-key").setUserId("amp-user")

        IdManager.saveUserId(app)

        waitFor("the Amplitude ids", seconds = 15) { events("AMP_SWSDK_USER_ID").isNotEmpty() }
        val ids = events("AMP_SWSDK_USER_ID").single()
        assertEquals("amp-user", ids.getString("ampUserId"))
        assertTrue(ids.getString("deviceId").isNotEmpty())
    }

    @Test
    fun branchParamsAreQueuedAfterTheDelay() {
        Branch.getAutoInstance(app, "key_test_branch")

        BranchManager.setupListener(app)

        // Six seconds without the event show that the queueing is delayed rather than immediate.
        Thread.sleep(6000)
        assertTrue(events("HQM_BRANCH_REFERRER").isEmpty())
        waitFor("the Branch event", seconds = 10) { events("HQM_BRANCH_REFERRER").isNotEmpty() }
        assertTrue(events("HQM_BRANCH_REFERRER").single().has("utc"))
    }
}
