/*
 * Builds an activity whose intent carries serialized dynamic link data, enables deep link tracking
 * on it and expects the link's query parameters queued as a referrer_ddl event. Firebase finds its
 * components through the metadata of its component discovery service. So that service, with the
 * Dynamic Links registrar listed, is added to the package manager before FirebaseApp is
 * initialised.
 */
package io.teldano.hqsdkcore

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.dynamiclinks.internal.DynamicLinkData
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Firebase Dynamic Links; the app initialises its own Firebase app, with the components its merged manifest lists. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest : SdkTestBase() {

    @Test
    fun dynamicLinkOfTheActivitysIntentIsQueuedAsReferrerDdl() {
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName
            name = "com.google.firebase.components.ComponentDiscoveryService"
            metaData = Bundle().apply {
                putString("com.google.firebase.components:com.google.firebase.dynamiclinks.internal.FirebaseDynamicLinkRegistrar",
                    "com.google.firebase.components.ComponentRegistrar")
            }
        })
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("key").build())
        openQueue()
        val intent = Intent(app, Activity::class.java)
        // The link's query holds the utm values the event should carry; the other fields are left
        // null, zero or empty.
        val link = DynamicLinkData(null, "https://example.com/open?utm_source=ddl&utm_campaign=x", 0, 0, Bundle(), Uri.EMPTY)
        // Stores the parcel under the extra key from which Dynamic Links reads link data out of an
        // intent.
        SafeParcelableSerializer.serializeToIntentExtra(link, intent, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA")
        // setup() takes the activity through create, start and resume, so it holds the intent when
        // tracking is enabled.
        val activity = Robolectric.buildActivity(Activity::class.java, intent).setup().get()

        HQSdk.enableDeepLinkTracking(activity)

        waitFor("the deep link event") { events("referrer_ddl").isNotEmpty() }
        val event = events("referrer_ddl").single()
        assertEquals("x", event.getString("utm_campaign"))
    }
}
