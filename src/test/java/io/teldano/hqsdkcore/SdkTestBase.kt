package io.teldano.hqsdkcore

import android.app.Application
import android.os.Environment
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import hqmserver.HqmApiStandIn
import io.teldano.hqsdkcore.api.impl.HqmNetworkApi
import io.teldano.hqsdkcore.utils.Queueable
import io.teldano.hqsdkcore.models.SWEvent
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/**
 * Plays the app: WorkManager set up as at an app's start, the HQM API stand-in on 127.0.0.1.
 * A test that starts the SDK is the only one of its class (a JVM each): the uploads it sets going,
 * bound to its application and uuid, outlive it and would reach the next test's server.
 */
abstract class SdkTestBase {
    protected val apiKey = "test-api-key"
    protected lateinit var app: Application
    protected lateinit var server: HqmApiStandIn

    @Before
    fun startApp() {
        app = RuntimeEnvironment.getApplication()
        // the device's free storage: below 8 MB the SDK keeps only a low-space marker
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000)
        server = HqmApiStandIn(apiKey)
        System.setProperty(HqmNetworkApi.API_URL_SETTING, server.url)
        if (!workManagerStarted) WorkManager.initialize(app, Configuration.Builder().build())
        workManagerStarted = true
        // the SDK's singletons outlive Robolectric's application between tests of one class
        Queueable.dao = null
        HQSdk.shutdown(app)
    }

    @After
    fun stopApp() {
        server.close()
    }

    private companion object {
        /** WorkManager is one per process, as in an app. */
        var workManagerStarted = false
    }

    protected fun startSdk() {
        HQSdk.init(app, apiKey)
        waitFor("registration") { HQSdk.isInitialized }
    }

    protected fun uuid() = HQSdk.getUuid(app)!!

    /** The stored events, read off the main thread as Room asks. */
    protected fun rows(): List<SWEvent> = Executors.newSingleThreadExecutor().submit(Callable { Queueable.dao!!.getAll(0, 10_000) }).get()

    /** Opens the event database as HQSdk.init does, off the main thread. */
    protected fun openQueue() {
        Executors.newSingleThreadExecutor().submit { Queueable.getInstance(app) }.get()
    }

    protected fun events(key: String) = rows().filter { it.key == key }.map { JSONObject(it.data) }

    /** Waits for a condition that background work makes true, running the main looper meanwhile. */
    protected fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; requests: ${server.requests}; rows: ${rows().map { it.key }}; events: ${server.events.keys}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
