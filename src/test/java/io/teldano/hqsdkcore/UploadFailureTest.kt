package io.teldano.hqsdkcore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** In a class of its own: the SDK's retries of the failed upload run on after the test. */
@RunWith(RobolectricTestRunner::class)
class UploadFailureTest : SdkTestBase() {

    @Test
    fun failedAnswerKeepsTheRowsAndIsReportedOnce() {
        startSdk()
        HQSdk.logEvent("", "bad" to true)

        waitFor("the report on the Slack path", seconds = 60) { server.slackTexts.any { "`422` in `/sdk/silo`" in it } }
        assertTrue(rows().any { it.key == "" })
        assertEquals("the same text from each retry is sent once",
            1, server.slackTexts.count { "`422` in `/sdk/silo`" in it })
        assertTrue(server.requests.getValue("/sdk/silo") > 1)
    }
}
