/*
 * Checks that getUserGroups reports a refused answer through onError, with a message that starts
 * with the HTTP code.
 */
package io.teldano.hqsdkcore

import io.teldano.hqsdkcore.api.interfaces.HqmCallback
import io.teldano.hqsdkcore.models.GroupResponse
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a class of its own: uploads that the SDK starts outlive the test. */
@RunWith(RobolectricTestRunner::class)
class UserGroupsErrorTest : SdkTestBase() {

    /**
     * An AtomicReference lets waitFor read the failure, whichever thread the callback runs on.
     */
    private val failure = AtomicReference<Throwable>()
    private val callback = object : HqmCallback<List<GroupResponse>> {
        override fun onSuccess(result: List<GroupResponse>) {}
        override fun onError(throwable: Throwable) = failure.set(throwable)
    }

    @Test
    fun errorAnswerReachesOnErrorWithTheCode() {
        startSdk()
        server.dropSecret(uuid())

        HQSdk.getUserGroups(app, callback)

        waitFor("the error") { failure.get() != null }
        assertTrue(failure.get().message!!.startsWith("403"))
    }
}
