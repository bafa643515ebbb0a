/*
 * Checks the event queue in two steps. First, events logged in all four forms before openQueue
 * must still land as rows once it runs. Each row needs a utc field and a size equal to its data's
 * UTF-8 byte count. Second, events logged on either side of startSdk must reach the server and
 * leave no rows behind.
 */
package io.teldano.hqsdkcore

import android.os.Bundle
import org.json.JSONObject
import org.junit.Assert.assertEquals

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventsTest : SdkTestBase() {

    @Test
    fun fourFormsAreBufferedBeforeTheDatabaseAndStoredWithUtc() {
        HQSdk.logEvent("map", mapOf("a" to 1))
        HQSdk.logEvent("bundle", Bundle().apply { putString("b", "2") })
        HQSdk.logEvent("json", JSONObject().put("c", 3))
        HQSdk.logEvent("pairs", "d" to 4)

        openQueue()

        waitFor("four rows") { rows().size == 4 }
        val byKey = rows().associateBy { it.key }
        assertEquals(setOf("map", "bundle", "json", "pairs"), byKey.keys)
        byKey.values.forEach {
            assertTrue(it.data, JSONObject(it.data).has("utc"))
            assertEquals(it.data.toByteArray().size, it.size)
        }
        assertEquals("2", JSONObject(byKey.getValue("bundle").data).getString("b"))
    }

    @Test
    fun uploadRemovesTheRowsAndTheServerHoldsTheEvents() {
        // Logged before startSdk, so only an upload after the start can carry it.
        HQSdk.logEvent("before_start", "n" to 0)
        startSdk()
        HQSdk.logEvent("after_start", "n" to 1)

        waitFor("both events on the server") { server.events.keys.containsAll(listOf("before_start", "after_start")) }
        waitFor("the rows removed") { rows().isEmpty() }
        assertEquals(1, server.events.getValue("after_start").single().asJsonObject.get("n").asInt)
    }
}
