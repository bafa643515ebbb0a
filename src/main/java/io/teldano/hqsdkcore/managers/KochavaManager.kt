/*
 * Reads Kochava attribution once, 8 seconds after setupListener is called, and forwards it. The
 * attribution JSON becomes a map, which is queued as an HQM_KO_REFERRER event stamped with utc
 * when doIfDiffer runs its block, and is also turned into a referrer string for ReferrerManager
 * with the _ko suffix. Nothing happens when the Kochava classes are absent or the attribution is
 * null or empty.
 */
package io.teldano.hqsdkcore.managers

import android.content.Context
import com.kochava.base.Tracker
import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.doIfDiffer
import io.teldano.hqsdkcore.utils.toHashMap
import io.teldano.hqsdkcore.utils.toReferrerString
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

internal object KochavaManager {

    private const val HQM_KO_REFERRER = "HQM_KO_REFERRER"
    private const val maxWaitTime: Long = 8000
    private const val LOGGER_TAG = "KochavaListener"

    private fun parseKochavaReferrer(context: Context, attribution: String?) {
        attribution?.run {
            if (isNotEmpty()) {
                val hashMap = JSONObject(this).toHashMap()
                context.doIfDiffer(HQM_KO_REFERRER, hashMap.toString()) {
                    // Copied so that adding utc does not change the map that is later turned into
                    // the referrer string.
                    val args = HashMap(hashMap)
                    args["utc"] = System.currentTimeMillis()
                    HQSdk.queue(HQM_KO_REFERRER, args)
                }
                try {
                    val referrerString = hashMap.toReferrerString()

                    ReferrerManager.parseReferrer(context, referrerString, "_ko")
                } catch (t: Exception) {
                }
            }
        }
    }

    private fun innerSetup(context: Context) {
        debug("Setting referrer extractor timer...", LOGGER_TAG)
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling inside the task lets the timer's thread end after this single run.
                timer.cancel()
                debug("Firing referrer extractor...", LOGGER_TAG)
                try {
                    parseKochavaReferrer(context, Tracker.getAttribution())
                } catch (t: Throwable) {
                    debug(t)
                }
            }
        }, maxWaitTime)
    }

    fun setupListener(context: Context) {
        if (hasKochavaOnClasspath()) {
            try {
                innerSetup(context)
            } catch (t: Throwable) {
                debug(t)
            }
        }
    }

    private fun hasKochavaOnClasspath(): Boolean {
        try {
            Class.forName(Tracker.Configuration::class.java.name)
            debug("Kochava is detected", LOGGER_TAG)
            return true
        } catch (t: Throwable) {
            debug(t)
        }

        debug("Kochava not detected", LOGGER_TAG)
        return false
    }
}
