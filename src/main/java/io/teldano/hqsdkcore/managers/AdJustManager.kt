/*
 * Hooks into the AdJust SDK's attribution callback so that each attribution is queued through
 * HQSdk, while still passing it on to any listener the app set earlier. setupListener checks that
 * AdJust can be loaded, then reads the current listener out of the AdJust config by reflection and
 * installs a wrapping listener. It also starts a background poller that re-installs the wrapper
 * whenever the app later replaces it. If the wrapper has not fired yet, the attribution AdJust
 * already holds is parsed directly.
 */
package io.teldano.hqsdkcore.managers

import android.content.Context

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.IActivityHandler
import com.adjust.sdk.OnAttributionChangedListener

import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.utils.bg
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.doIfDiffer
import io.teldano.hqsdkcore.utils.error
import io.teldano.hqsdkcore.utils.toReferrerString

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

@Suppress("unused")
object AdJustManager {

    /**
     * Used both as the key handed to doIfDiffer and as the name of the queued event.
     */
    private const val HQM_AJ_REFERRER: String = "HQM_AJ_REFERRER"
    private const val LOGGER_TAG: String = "AdJustListener"

    // Listener the app registered with AdJust before ours; attribution events are forwarded to it
    private var oldAdJustListener: OnAttributionChangedListener? = null

    /**
     * Catches Throwable rather than Exception because a missing class can surface as an Error such
     * as NoClassDefFoundError.
     */
    private fun hasAdJustOnClasspath() = try {
        Class.forName(Adjust::class.java.name)
        debug("AdJust is detected", LOGGER_TAG)
        true
    } catch (e: Throwable) {
        if (HQSdk.isDebug()) e.printStackTrace()
        debug("AdJust not detected", LOGGER_TAG)
        false
    }

    private fun innerSetupAdJustListener(context: Context) {
        debug("starting...", LOGGER_TAG)

        oldAdJustListener = reflectAdJustListener()
        debug("old detected: ${oldAdJustListener?.hashCode() ?: 0}", LOGGER_TAG)

        // Captured by the wrapper lambda, so a callback from AdJust sets it and the direct
        // fallback below is skipped.
        var listenerFired = false

        val hqmNewAdJustAttributionListener = OnAttributionChangedListener { attribution ->
            listenerFired = true
            // Forwards to the app's listener first, so its behaviour is kept even if the parsing
            // below throws.
            oldAdJustListener?.onAttributionChanged(attribution) // Forward the attribution to the previous listener
            debug("listener: old: ${oldAdJustListener?.hashCode() ?: 0}; onAttribution: $attribution; listenerFired: $listenerFired", LOGGER_TAG)
            parseAdJustReferrer(context, attribution)
        }

        debug("registering listener; hqm: ${hqmNewAdJustAttributionListener.hashCode()} user: ${oldAdJustListener?.hashCode() ?: 0}", LOGGER_TAG)
        registerAdJustConversionListener(hqmNewAdJustAttributionListener)
        debug("registered listener; hqm: ${hqmNewAdJustAttributionListener.hashCode()} user: ${oldAdJustListener?.hashCode() ?: 0}", LOGGER_TAG)

        // The returned Deferred is not awaited, so the listenerFired check below runs as soon as
        // the poller is launched.
        waitForAdJustUserConversionListener(hqmNewAdJustAttributionListener)

        if (!listenerFired) {
            Adjust.getAttribution()?.let { attr ->
                debug("manual: old: ${oldAdJustListener?.hashCode() ?: 0}; onAttribution: $attr; listenerFired: $listenerFired", LOGGER_TAG)
                parseAdJustReferrer(context, attr)
            }
        }
    }

    /**
     * A null attribution does nothing. Otherwise its eight fields become one map, and that map is
     * both queued and passed to ReferrerManager with the "_aj" suffix.
     */
    fun parseAdJustReferrer(context: Context, attribution: AdjustAttribution?) {
        attribution?.also { attr ->
            val map: Map<String, String?> = mapOf(
                "adid" to attr.adid,
                "adgroup" to attr.adgroup,
                "campaign" to attr.campaign,
                "clickLabel" to attr.clickLabel,
                "creative" to attr.creative,
                "network" to attr.network,
                "trackerName" to attr.trackerName,
                "trackerToken" to attr.trackerToken,
            )
            context.doIfDiffer(HQM_AJ_REFERRER, map.toString()) {
                // Copied into a HashMap because the mapOf result is read-only and the utc
                // timestamp must be added.
                HQSdk.queue(HQM_AJ_REFERRER, HashMap<String, Any?>(map).apply {
                    put("utc", System.currentTimeMillis())
                })
            }
            // Additionally track incoming campaigns
            try {
                // Any exception here is caught and dropped, so a referrer parsing failure does not
                // reach the caller.
                ReferrerManager.parseReferrer(context, map.toReferrerString(), "_aj")
            } catch (e: Exception) {
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun reflectAdJustConfig(): AdjustConfig? {
        val adJust = Adjust.getDefaultInstance() ?: run {
            debug("AdJust instance not found", LOGGER_TAG)
            return null
        }
        // Matches by property type, not name, so the first property typed IActivityHandler wins.
        // isAccessible lets a non-public property be read.
        val property = adJust::class.memberProperties.firstOrNull { it.returnType.classifier == IActivityHandler::class } ?: run {
            debug("Failed to find IActivityHandler", LOGGER_TAG)
            return null
        }
        property.isAccessible = true
        val handler = property.getter.call(adJust) as? IActivityHandler
        return handler?.adjustConfig
    }

    @Suppress("UNCHECKED_CAST")
    fun reflectAdJustListener(): OnAttributionChangedListener? {
        val config = reflectAdJustConfig() ?: run {
            debug("Failed to find adjustConfig", LOGGER_TAG)
            return null
        }

        // Same type-based lookup on the config. A null result means either that no listener is set
        // or that the reflection path failed.
        val property = config::class.memberProperties.firstOrNull { it.returnType.classifier == OnAttributionChangedListener::class } ?: run {
            debug("Failed to find OnAttributionChangedListener", LOGGER_TAG)
            return null
        }
        property.isAccessible = true
        return property.getter.call(config) as? OnAttributionChangedListener
    }

    fun registerAdJustConversionListener(listener: OnAttributionChangedListener) {
        // Does nothing when the config cannot be reached by reflection.
        reflectAdJustConfig()?.setOnAttributionChangedListener(listener)
    }

    // Polls for a listener set later by the app and puts ours back on top, keeping theirs for forwarding
    private fun waitForAdJustUserConversionListener(newListener: OnAttributionChangedListener): Deferred<String> =
        bg {
            debug("starting AdJust listener waiter; hqm: ${newListener.hashCode()} user: ${oldAdJustListener?.hashCode() ?: 0}", LOGGER_TAG)
            // Twenty rounds at 500 ms each give about ten seconds. For example, if the app sets
            // its own listener at 3 s, a round near then stores it as the old listener and puts
            // the wrapper back; later rounds see the wrapper and change nothing.
            for (i in 0 until 20) {
                val current = reflectAdJustListener()
                debug("waiting for AdJust listener $i...", LOGGER_TAG)
                // Excluding newListener stops the wrapper from being stored as the app's listener,
                // which would make it forward to itself.
                if (current != null && current != newListener) {
                    oldAdJustListener = current
                    debug("AdJustListener has changed! user: ${oldAdJustListener?.hashCode() ?: 0} hqm: ${newListener.hashCode()}", LOGGER_TAG)
                    registerAdJustConversionListener(newListener)
                    debug("replaced; user: ${oldAdJustListener?.hashCode() ?: 0} with hqm: ${newListener.hashCode()}", LOGGER_TAG)
                }
                delay(500L)
            }
            debug(
                """stopping AdJust listener waiter; 
                |hqm: ${newListener.hashCode()} 
                |user: ${oldAdJustListener?.hashCode() ?: 0}
                |current: ${reflectAdJustListener()?.hashCode() ?: 0}""".trimMargin(),
                LOGGER_TAG
            )
        }

    /**
     * Catches only Exception, so Errors raised during setup still propagate.
     */
    internal fun setupListener(context: Context) {
        if (hasAdJustOnClasspath()) {
            try {
                innerSetupAdJustListener(context)
            } catch (e: Exception) {
                e.printStackTrace()
                error("error: ${e.localizedMessage}", LOGGER_TAG)
                // The error event carries the message, the stack trace as text and a utc
                // timestamp.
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
