/*
 * When the Tenjin SDK class is present, this schedules a one-shot timer that fires eight seconds
 * after setup. The timer reflectively calls Tenjin's getParams and merges selected values with
 * entries from Tenjin's "tenjinInstallPreferences" preferences. The merged map is queued as an
 * HQM_TJ_REFERRER event and also passed to ReferrerManager.parseReferrer as a referrer string with
 * suffix "_tj". Each missing piece ends the extraction early, and exceptions are caught rather
 * than propagated.
 */
package io.teldano.hqsdkcore.managers

import android.content.Context

import com.tenjin.android.TenjinSDK

import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.doIfDiffer
import io.teldano.hqsdkcore.utils.error
import io.teldano.hqsdkcore.utils.excludeNullAndPut
import io.teldano.hqsdkcore.utils.toReferrerString

import java.util.Timer
import java.util.TimerTask

import kotlin.reflect.full.functions
import kotlin.reflect.jvm.isAccessible

internal object TenjinManager {

    private const val LOGGER_TAG = "TenjinListener"
    private const val HQM_TJ_REFERRER = "HQM_TJ_REFERRER"


    /**
     * Runs on the Timer thread. A null instance, a missing getParams or a non-HashMap result each
     * return without queuing anything.
     */
    internal fun extractTenjinReferrer(context: Context) {
        try {
            "Retrieving Tenjin instance...".debug(LOGGER_TAG)
            val instance = TenjinSDK.getInstance(context, "stub-key") ?: return
            "Tenjin instance retrieved: $instance".debug(LOGGER_TAG)

            // The method is found by name through Kotlin reflection and then made accessible, so
            // it can be called even if it is not public.
            val getParams = instance::class.functions.find { it.name == "getParams" } ?: return
            "`getParams` found.".debug(LOGGER_TAG)

            getParams.isAccessible = true
            "Receiving referrer data...".debug(LOGGER_TAG)
            val params = getParams.call(instance) as? HashMap<String, Any?> ?: return

            // Collect the SDK params together with the values Tenjin stores in its own preferences
            val refMap = mutableMapOf<String, Any?>()
            refMap.excludeNullAndPut("tenjin_reference_id", params["tenjin_reference_id"])
            refMap.excludeNullAndPut("advertising_id", params["advertising_id"])
            // Adds whichever of the three stored Tenjin values are present to the map.
            context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE)?.all?.run {
                refMap.excludeNullAndPut("tenjinReferenceId", get("tenjinReferenceId"))
                refMap.excludeNullAndPut("tenjinInstallReferrer", get("tenjinInstallReferrer"))
                refMap.excludeNullAndPut("tenjinGoogleInstallReferrer", get("tenjinGoogleInstallReferrer"))
            }
            parseTenjinReferrer(context, refMap)

        } catch (t: Throwable) {
            if (HQSdk.isDebug()) {
                t.printStackTrace()
            }
        }
    }

    /**
     * Referencing TenjinSDK::class fails when the class is missing, and catching Throwable turns
     * that failure into false.
     */
    private fun hasTenjinOnClasspath(): Boolean {
        return try {
            Class.forName(TenjinSDK::class.java.name)
            "Tenjin is detected".debug(LOGGER_TAG)
            true
        } catch (e: Throwable) {
            if (HQSdk.isDebug()) {
                e.printStackTrace()
            }
            "Tenjin not detected".debug(LOGGER_TAG)
            false
        }
    }

    private fun parseTenjinReferrer(context: Context, refMap: Map<String, Any?>?) {
        "Referrer data received: ${refMap?.size}".debug(LOGGER_TAG)
        refMap?.let {
            // The map's toString() is the compared value, so utc, which is added only to the copy,
            // does not affect deduplication.
            context.doIfDiffer(HQM_TJ_REFERRER, it.toString()) {
                val refs = HashMap<String, Any?>(it)
                refs["utc"] = System.currentTimeMillis()
                HQSdk.queue(HQM_TJ_REFERRER, refs)
            }
            // Exceptions from parseReferrer end this method silently.
            try {
                ReferrerManager.parseReferrer(context, it.toReferrerString(), "_tj")
            } catch (e: Exception) {
                return
            }
        }
    }

    /**
     * The delay is 8000 ms.
     */
    private const val maxWaitTime = (8L * 1000)

    private fun startTenjinReferrerExtractor(context: Context) {
        "Setting referrer extractor timer...".debug(LOGGER_TAG)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling inside the task lets the Timer's thread finish after this single run.
                timer.cancel()
                "Firing referrer extractor...".debug(LOGGER_TAG)
                extractTenjinReferrer(context)
            }
        }, maxWaitTime)
    }

    /**
     * Called from ReferrerManager.enableReferrerTracking, and does nothing when Tenjin is absent.
     */
    internal fun setupListener(context: Context) {
        if (hasTenjinOnClasspath()) {
            try {
                startTenjinReferrerExtractor(context)
            } catch (e: Exception) {
                e.printStackTrace()
                "error: ${e.localizedMessage}".error(LOGGER_TAG)
                // A scheduling failure is queued as an hqm_error event carrying the message and
                // the stack trace.
                HQSdk.queue(
                    "hqm_error", mapOf(
                        "error" to "Exception in enableReferrerTracking: ${e.localizedMessage}\n${e.stackTrace?.contentDeepToString()}",
                        "utc" to System.currentTimeMillis()
                    )
                )
            }
        }
    }

}
