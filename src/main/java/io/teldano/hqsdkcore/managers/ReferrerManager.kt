/*
 * Gathers install and referral strings from the Play Install Referrer API, Firebase Dynamic Links
 * and the other SDK managers, and sends each one through parseReferrer. parseReferrer URL-decodes
 * the string, adds it to the accumulated "all_refs" preference, notifies the all-referrers
 * listener, splits it into key/value pairs and queues an event named "referrer" plus a source
 * suffix. enableReferrerTracking sets everything up, and the enabled flag turns later calls into
 * no-ops. The main listener is called only from the Google referrer path, and the counter is
 * shared by every parse.
 */
package io.teldano.hqsdkcore.managers

import android.app.Activity
import android.content.Context

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.utils.ReferrerListener
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.doIfDiffer
import io.teldano.hqsdkcore.utils.error
import io.teldano.hqsdkcore.utils.hqmSp

import java.net.URLDecoder

object ReferrerManager {

    /**
     * main listener of referrer call
     */
    private var listener: ReferrerListener? = null

    /**
     * Listener of referrer calls from all SDKs
     */
    private var allRefsListener: ReferrerListener? = null

    /**
     * Set to true only when applicationContext is non-null, and it stays true even if a setup call
     * throws, so setup is never retried.
     */
    private var enabled = false

    /**
     * Added to each queued utc value and then incremented, so two parses in the same millisecond
     * 1000 get utc 1000 and 1001.
     */
    private var counter = 0

    /**
     * Activate referrer tracking with listeners of all available SDKs
     */
    fun enableReferrerTracking(context: Context) {
        if (enabled) {
            return
        }
        counter = 0
        // The SDK setups receive the application context rather than whatever context the caller
        // passed in.
        context.applicationContext?.run {
            enabled =true
            // A single try covers every setup call, so an exception in one skips all the setups
            // after it.
            try {
                AppsFlyerManager.setupAFReferrerReceiver(this)
                setupGoogleRef(this)
                AdJustManager.setupListener(this)
                BranchManager.setupListener(this)
                TenjinManager.setupListener(this)
                KochavaManager.setupListener(this)
            } catch (c: Throwable) {
                "Error occurred in ReferrerManager: ${c.message}".error
                c.printStackTrace()
            }
        }
    }

    /**
     * Process referrer data
     */
    internal fun parseReferrer(context: Context, ref: String, suffix: String) {
        // If decoding fails, for example on a malformed % escape, the raw string is used
        // unchanged.
        val referrer = try {
            URLDecoder.decode(ref, "UTF-8")
        } catch (e: Throwable) {
            if (HQSdk.isDebug()) e.printStackTrace()
            ref
        }

        val tag = "parseReferrer"
        """parsing referrer: $referrer; 'referrer$suffix'""".debug(tag)

        // Referrers can arrive from TenjinManager's Timer thread and from SDK callbacks, so the
        // read of getAllReferrers and the write of all_refs stay together under the object lock.
        synchronized(this) {
            context.doIfDiffer("all_refs_dif$suffix", referrer) {
                // Joins the existing value and the new referrer with ';'. For example, "a=1"
                // followed by "b=2" gives "a=1;b=2".
                val allRefs = "${HQSdk.getAllReferrers(context.applicationContext)};$referrer"
                // commit() writes synchronously on the calling thread.
                context.hqmSp().edit().putString("all_refs", allRefs).commit()
            }
        }

        allRefsListener?.onReferrerReceived(referrer)

        // A segment is kept only when it splits into exactly two parts. In "src=x&bad&a=b=c" only
        // src=x survives, and with duplicate keys the last one wins.
        val refMaps = HashMap<String, String>()
        referrer.split("&").forEach {
            it.split("=").run {
                if (size == 2) {
                    refMaps[get(0)] = get(1)
                }
            }
        }

        // The query pairs are spread after utc and referrer, so a query key named "utc" or
        // "referrer" replaces those entries.
        val refs = mapOf(
            "utc" to System.currentTimeMillis() + counter++,
            "referrer" to referrer,
            *refMaps.toList().toTypedArray()
        )

        // The suffix keeps the dedupe key and the event name separate for each source, for example
        // referrer_google_lib versus referrer_ddl.
        context.doIfDiffer("referrer$suffix", referrer) {
            HQSdk.queue("referrer$suffix", refs)
        }
    }

    /**
     * Forwards the listener to AppsFlyerManager; ReferrerManager does not keep it.
     */
    fun setAFReferrerListener(listener: ReferrerListener) {
        AppsFlyerManager.setAFReferrerListener(listener)
    }

    /**
     * Called only from the Google install referrer path, on success or on the failure response
     * codes.
     */
    fun setReferrerListener(listener: ReferrerListener) {
        this.listener = listener
    }

    /**
     * Receives every decoded referrer that passes through parseReferrer, whatever its source.
     */
    fun setAllReferrersListener(listener: ReferrerListener) {
        allRefsListener = listener
    }

    /**
     * Event name queued with a utc timestamp when the install referrer connection reports
     * DEVELOPER_ERROR.
     */
    private const val GOOGLE_REF_DEVELOPER_ERROR = "GOOGLE_REF_DEVELOPER_ERROR"


    /**
     * The result arrives asynchronously in the state listener; this method only starts the
     * connection.
     */
    private fun setupGoogleRef(context: Context) {
        try {
            "setting up gref...".debug("GRef")
            val referrerClient: InstallReferrerClient = InstallReferrerClient.newBuilder(context).build()
            "gref created: $referrerClient".debug("GRef")
            referrerClient.startConnection(object : InstallReferrerStateListener {

                override fun onInstallReferrerSetupFinished(responseCode: Int) {
                    try {
                        when (responseCode) {
                            InstallReferrerClient.InstallReferrerResponse.OK -> {
                                "connection established $responseCode".debug("GRef")
                                // Any exception from reading the details is caught below and is
                                // only logged in debug builds.
                                val response: ReferrerDetails = referrerClient.installReferrer
                                val referrerUrl: String? = response.installReferrer
                                referrerUrl?.let {
                                    parseReferrer(context, referrerUrl, "_google_lib")
                                    // Stores the raw, undecoded URL, while parseReferrer works on
                                    // the decoded form.
                                    context.hqmSp().edit().putString("attribution_info", referrerUrl).commit()
                                    listener?.onReferrerReceived(referrerUrl)
                                }
                                // The connection is ended only on the OK path.
                                referrerClient.endConnection()
                            }
                            InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                                "FEATURE_NOT_SUPPORTED".error("GRef")
                                listener?.onFailed()
                            }
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                                "SERVICE_UNAVAILABLE".error("GRef")
                                listener?.onFailed()
                            }
                            InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                                "DEVELOPER_ERROR".error("GRef")
                                HQSdk.queue(
                                    GOOGLE_REF_DEVELOPER_ERROR, mapOf(
                                    "utc" to System.currentTimeMillis()
                                )
                                )
                                listener?.onFailed()
                            }
                            // Disconnection is logged only, and the listener is not notified.
                            InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
                                "SERVICE_DISCONNECTED".debug("GRef")
                            }
                        }
                    } catch (e: Exception) {
                        if (HQSdk.isDebug()) {
                            ("Exception: " + e.message).error("GRef")
                            e.printStackTrace()
                        }
                    }
                }

                override fun onInstallReferrerServiceDisconnected() {
                    "onInstallReferrerServiceDisconnected".debug("GRef")
                }
            })
        } catch (e: Throwable) {
            if (HQSdk.isDebug()) {
                ("Exception: " + e.message).error("GRef")
                e.printStackTrace()
            }
        }
    }

    /**
     * An Activity is needed for its intent and for registering activity-scoped Task listeners.
     */
    internal fun enableDeepLinkTracking(context: Activity?) {
        "Setting up FirebaseDynamicLinks".debug("ReferrerManager")
        context?.run {
            FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this) { pendingDynamicLinkData ->
                    pendingDynamicLinkData?.run {
                        // Dynamic links are parsed with the "_ddl" suffix.
                        link?.run { parseReferrer(applicationContext, toString(), "_ddl") }
                    }
                }.addOnFailureListener(this) { e ->
                    if (HQSdk.isDebug()) {
                        e.printStackTrace()
                    }
                    "FirebaseDynamicLinks failed.".debug("ReferrerManager")
                }
            "FirebaseDynamicLinks set up successfully".debug("ReferrerManager")
        }
        if (context == null) {
            "FirebaseDynamicLinks failed: context is null".debug("ReferrerManager")
        }
    }


}
