/*
 * Sends the uuid broadcasts through the app and checks what its receivers do. A request is
 * answered to the calling package with the stored uuid and the app's own package name. Two other
 * apps' differing uuids leave the last one stored and produce one Slack report. An install
 * referrer broadcast is queued as a referrer event holding the raw string.
 */
package io.teldano.hqsdkcore

import android.content.Intent
import io.teldano.hqsdkcore.receivers.UuidReceiver
import io.teldano.hqsdkcore.utils.hqmSp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The manifest's receivers, as Android delivers the broadcasts. */
@RunWith(RobolectricTestRunner::class)
class ReceiversTest : SdkTestBase() {

    @Test
    fun uidRequestIsAnsweredWithTheStoredUuid() {
        // Writes the uuid under the key that getUuid reads.
        app.hqmSp().edit().putString("SWSDK_UUID", "uuid-here").commit()

        app.sendBroadcast(Intent(UuidReceiver.UID_REQUEST).putExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY, "com.other.app"))

        waitFor("the answer") { shadowOf(app).broadcastIntents.any { it.action == UuidReceiver.UID_RESPONSE } }
        val answer = shadowOf(app).broadcastIntents.single { it.action == UuidReceiver.UID_RESPONSE }
        // The answer is addressed only to the package that asked.
        assertEquals("com.other.app", answer.`package`)
        assertEquals("uuid-here", answer.getStringExtra(UuidReceiver.UID_KEY))
        assertEquals(app.packageName, answer.getStringExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY))
    }

    @Test
    fun sharedUuidIsKeptAndDifferingUuidsAreReportedOnce() {
        startSdk()

        listOf("com.a" to "uuid-a", "com.b" to "uuid-b").forEach { (caller, uuid) ->
            app.sendBroadcast(Intent(UuidReceiver.UID_RESPONSE)
                .putExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY, caller)
                .putExtra(UuidReceiver.UID_KEY, uuid))
        }

        waitFor("the report") { server.slackTexts.any { "User has different uuids" in it } }
        assertEquals("uuid-b", uuid())
        // Waits long enough for a repeated report to show; the count must still be one.
        Thread.sleep(6000)
        assertEquals(1, server.slackTexts.count { "User has different uuids" in it })
    }

    @Test
    fun installReferrerBroadcastQueuesAReferrerEvent() {
        openQueue()

        app.sendBroadcast(Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=a&utm_medium=b"))

        waitFor("the referrer row") { events("referrer").isNotEmpty() }
        val event = events("referrer").single()
        assertEquals("utm_source=a&utm_medium=b", event.getString("referrer"))
    }
}
