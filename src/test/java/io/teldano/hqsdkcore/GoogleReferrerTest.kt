/*
 * Installs a Play Store package whose referrer service answers with a fixed referrer, then starts
 * referrer tracking with a listener. The referrer must be told to the listener and queued as a
 * referrer_google_lib event with its parameters. It must also be appended to the referrer history
 * and stored under attribution_info. playStoreAnswers runs first so the service is in place by the
 * time tracking starts.
 */
package io.teldano.hqsdkcore

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import io.teldano.hqsdkcore.managers.ReferrerManager
import io.teldano.hqsdkcore.utils.ReferrerListener
import io.teldano.hqsdkcore.utils.hqmSp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The Play Install Referrer library; the Play Store's service is the device's part, stood in here. */
@RunWith(RobolectricTestRunner::class)
class GoogleReferrerTest : SdkTestBase() {

    private val heard = mutableListOf<String>()
    private val bindAction = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"

    private fun playStoreAnswers(referrer: String) {
        // The package and service class the Play Install Referrer library binds to.
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = component.packageName
            longVersionCode = 80837300
        })
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        // The bind action must resolve to this component, or the library finds no service to bind.
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter(bindAction))
        // Answers every request with a Bundle holding the referrer under install_referrer, the key
        // the library reads it from.
        val binder = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle) = Bundle().apply { putString("install_referrer", referrer) }
        }
        val bind = Intent(bindAction).setComponent(component)
        // Routes bindService for this intent to the binder above, so the library talks to it
        // within the process.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder)
    }

    private fun trackReferrers() {
        openQueue()
        ReferrerManager.setReferrerListener(object : ReferrerListener {
            override fun onReferrerReceived(referrer: String) { heard.add(referrer) }
            override fun onFailed() { heard.add("failed") }
        })
        ReferrerManager.enableReferrerTracking(app)
    }

    @Test
    fun playReferrerIsQueuedRecordedAndToldToTheListener() {
        playStoreAnswers("utm_source=play&utm_campaign=winter")

        trackReferrers()

        waitFor("the listener") { heard.isNotEmpty() }
        assertEquals(listOf("utm_source=play&utm_campaign=winter"), heard)
        waitFor("the referrer event") { events("referrer_google_lib").isNotEmpty() }
        val event = events("referrer_google_lib").single()
        assertEquals("winter", event.getString("utm_campaign"))
        assertEquals(";utm_source=play&utm_campaign=winter", HQSdk.getAllReferrers(app))
        assertEquals("utm_source=play&utm_campaign=winter", app.hqmSp().getString("attribution_info", null))
    }
}
