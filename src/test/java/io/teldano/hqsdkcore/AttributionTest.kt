/*
 * Feeds each attribution source its data directly and checks the queued event that results. A
 * Google referrer string is URL-decoded, split into parameters and appended to the referrer
 * history. AppsFlyer conversion data goes on to the app's own listener as well as into the queue.
 * Identical Adjust attribution is queued once. Tenjin and Kochava values arrive through
 * enableReferrerTracking. The queue is opened before every test, and each check polls with waitFor
 * because the events are stored asynchronously.
 */
package io.teldano.hqsdkcore

import com.adjust.sdk.AdjustAttribution
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.kochava.base.Tracker
import io.teldano.hqsdkcore.managers.AdJustManager
import io.teldano.hqsdkcore.managers.AppsFlyerManager
import io.teldano.hqsdkcore.managers.ReferrerManager
import io.teldano.hqsdkcore.managers.TenjinManager
import io.teldano.hqsdkcore.utils.ReferrerListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The attribution managers' own code, storing into the SDK's queue as HQSdk joins them. */
@RunWith(RobolectricTestRunner::class)
class AttributionTest : SdkTestBase() {

    @Before
    fun openTheQueue() = openQueue()

    @Test
    fun referrerIsDecodedSplitRecordedAndToldToTheListener() {
        val heard = mutableListOf<String>()
        ReferrerManager.setAllReferrersListener(object : ReferrerListener {
            override fun onReferrerReceived(referrer: String) { heard.add(referrer) }
            override fun onFailed() {}
        })

        // The same encoded referrer is sent twice: the listener hears both, but only one event and
        // one history entry may result.
        ReferrerManager.parseReferrer(app, "utm_source%3Dgoogle%26utm_medium%3Dcpc", "_google_lib")
        ReferrerManager.parseReferrer(app, "utm_source%3Dgoogle%26utm_medium%3Dcpc", "_google_lib")

        waitFor("the referrer event") { events("referrer_google_lib").isNotEmpty() }
        val event = events("referrer_google_lib").single()
        assertEquals("google", event.getString("utm_source"))
        assertEquals("cpc", event.getString("utm_medium"))
        // One entry despite two calls, preceded by the ';' separator.
        assertEquals(";utm_source=google&utm_medium=cpc", HQSdk.getAllReferrers(app))
        assertEquals(2, heard.size)
    }

    @Test
    fun referrerWithABadEscapeIsStillRecorded() {
        // A '%' with nothing after it is no valid escape; the raw value must be kept rather than
        // the referrer dropped.
        ReferrerManager.parseReferrer(app, "utm_source=50%", "_bad")

        waitFor("the referrer event") { events("referrer_bad").isNotEmpty() }
        assertEquals("50%", events("referrer_bad").single().getString("utm_source"))
        assertEquals(";utm_source=50%", HQSdk.getAllReferrers(app))
    }

    @Test
    fun appsFlyerConversionDataReachesTheAppsListenerAndIsQueued() {
        val appGot = mutableListOf<Map<String, String>?>()
        val appListener = object : AppsFlyerConversionListener {
            override fun onInstallConversionDataLoaded(data: MutableMap<String, String>?) { appGot.add(data) }
            override fun onInstallConversionFailure(error: String?) {}
            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {}
            override fun onAttributionFailure(error: String?) {}
        }
        // The app's listener is registered first; reflectAFListener then returns the listener
        // AppsFlyer holds after setup, which must still forward to the app's.
        AppsFlyerLib.getInstance().registerConversionListener(app, appListener)

        AppsFlyerManager.setupAFReferrerReceiver(app)
        val interposed = AppsFlyerManager.reflectAFListener()!!
        // Calls that listener as AppsFlyer would on install conversion data.
        interposed.onInstallConversionDataLoaded(hashMapOf("media_source" to "fb", "is_first_launch" to "true"))

        assertEquals("fb", appGot.single()!!["media_source"])
        waitFor("the AppsFlyer event") { events("HQM_DL_REFERRER").isNotEmpty() && events("referrer_af").isNotEmpty() }
        assertEquals("fb", events("HQM_DL_REFERRER").single().getString("media_source"))
        assertFalse("the app's own map is left as it came", "utc" in appGot.single()!!)
    }

    @Test
    fun adjustAttributionIsQueuedOnceForTheSameData() {
        val attribution = AdjustAttribution().apply { network = "Organic"; campaign = "spring" }

        AdJustManager.parseAdJustReferrer(app, attribution)
        AdJustManager.parseAdJustReferrer(app, attribution)

        waitFor("the Adjust event") { events("HQM_AJ_REFERRER").isNotEmpty() }
        // Gives a duplicate event time to arrive, so that single() proves there is none.
        Thread.sleep(300)
        assertEquals("spring", events("HQM_AJ_REFERRER").single().getString("campaign"))
    }

    @Test
    fun tenjinAndKochavaValuesAreQueued() {
        TenjinManager.extractTenjinReferrer(app)
        Tracker.setAttribution("""{"network":"kochava_net","campaign":"k1"}""")
        // Tenjin's and Kochava's values are in place before tracking starts; the Kochava event is
        // expected about 8 seconds later, hence its 15-second wait.
        ReferrerManager.enableReferrerTracking(app)

        waitFor("the Tenjin event") { events("HQM_TJ_REFERRER").isNotEmpty() }
        // Only non-empty is checked, since the test sets no Tenjin value of its own.
        assertTrue(events("HQM_TJ_REFERRER").single().getString("tenjin_reference_id").isNotEmpty())
        waitFor("the Kochava event, 8 s after the start", seconds = 15) { events("HQM_KO_REFERRER").isNotEmpty() }
        assertEquals("k1", events("HQM_KO_REFERRER").single().getString("campaign"))
    }
}
