/*
 * Plays a host app against the HqmApiStandIn server inside Robolectric. The server's URL reaches
 * the SDK through a system property. WorkManager is initialised before HQSdk.init because init
 * schedules the periodic upload job. The example logs one event in each of the four logEvent
 * forms, then pumps the main looper until the server holds four event names or 30 seconds pass.
 * Finally it prints the uuid, the registration flag, what the server received and the user groups.
 */
package io.teldano.hqsdkcore.example

import android.os.Bundle
import android.os.Environment
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import hqmserver.HqmApiStandIn
import io.teldano.hqsdkcore.HQSdk
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * The start example: plays an app that embeds the SDK, against the HQM API stand-in.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Gives the data directory 100,000 blocks, all free and available, for any StatFs query.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        val segments = File.createTempFile("segments", ".json").apply {
            writeText("""{"purchase": {"segment_id": "7", "segment_name": "Payers"}}""")
        }
        HqmApiStandIn("example-api-key", segments).use { server ->
            System.setProperty("io.teldano.hqsdkcore.apiUrl", server.url)
            WorkManager.initialize(app, Configuration.Builder().build())

            HQSdk.init(app, "example-api-key")
            HQSdk.logEvent("app_open", mapOf("screen" to "main"))
            HQSdk.logEvent("level_up", Bundle().apply { putInt("level", 2) })
            HQSdk.logEvent("purchase", JSONObject().put("sku", "gold").put("price", 1.99))
            HQSdk.logEvent("share", "network" to "mail")

            val end = System.currentTimeMillis() + 30_000
            while (server.events.size < 4 && System.currentTimeMillis() < end) {
                // Runs the tasks posted to the main looper, which Robolectric executes on the test
                // thread only when it is idled.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            println("uuid: ${HQSdk.getUuid(app)}")
            println("registered: ${HQSdk.isInitialized}")
            server.events.toSortedMap().forEach { (key, events) -> println("server received $key: $events") }
            println("user groups: ${HQSdk.getUserGroupsSync(app)}")
        }
    }
}
