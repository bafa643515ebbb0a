package io.teldano.hqsdkcore

import hqmserver.HqmApiStandIn
import io.teldano.hqsdkcore.api.impl.HqmNetworkApi
import io.teldano.hqsdkcore.api.interfaces.HqmCallback
import io.teldano.hqsdkcore.models.GroupResponse
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserGroupsTest : SdkTestBase() {

    /**
     * The result is handed over through an AtomicReference so that waitFor can poll it from the
     * test thread.
     */
    private val groups = AtomicReference<List<GroupResponse>>()
    private val callback = object : HqmCallback<List<GroupResponse>> {
        override fun onSuccess(result: List<GroupResponse>) = groups.set(result)
        override fun onError(throwable: Throwable) {}
    }

    @Before
    fun serverWithSegments() {
        // The base class's @Before runs first and starts a server with no segments. That server is
        // closed and replaced, and the URL property is pointed at the new port, before startSdk
        // runs.
        server.close()
        val segments = File.createTempFile("segments", ".json").apply {
            // Only "purchase" is logged, so the "other" segment must not be returned.
            writeText("""{"purchase": {"segment_id": "7", "segment_name": "Payers"}, "other": {"segment_id": "8", "segment_name": "Others"}}""")
        }
        server = HqmApiStandIn(apiKey, segments)
        System.setProperty(HqmNetworkApi.API_URL_SETTING, server.url)
    }

    @Test
    fun groupsOfTheUuidComeBackAfterItsEventsReachedTheSilo() {
        startSdk()
        HQSdk.logEvent("purchase", "sku" to "gold")
        waitFor("the event on the server") { server.events["purchase"] != null }

        HQSdk.getUserGroups(app, callback)

        waitFor("the groups") { groups.get() != null }
        assertEquals(listOf(GroupResponse("7", "Payers")), groups.get())
        // The sync call must return the same list the callback received.
        assertEquals(groups.get(), HQSdk.getUserGroupsSync(app))
    }
}
