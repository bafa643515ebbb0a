/*
 * Captures install and app-open attribution data from the AppsFlyer SDK by putting its own
 * conversion listener in place while forwarding each callback to the listener that was there
 * before. Setup first checks that the AppsFlyer class can be loaded. It then reads the current
 * listener from the AppsFlyerLib instance by reflection, registers a wrapping listener, and starts
 * a background loop that registers the wrapper again whenever another listener replaces it.
 * Received maps are saved as referrer strings in the SDK preferences, handed to the optional
 * ReferrerListener and queued as events through parseAFReferrer. oldAFListener is shared by setup,
 * the wrapper callbacks and the waiter loop.
 */
package io.teldano.hqsdkcore.managers

import android.content.Context
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.utils.ReferrerListener
import io.teldano.hqsdkcore.utils.bg
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.doIfDiffer
import io.teldano.hqsdkcore.utils.doOnce
import io.teldano.hqsdkcore.utils.error
import io.teldano.hqsdkcore.utils.hqmSp
import io.teldano.hqsdkcore.utils.toReferrerString
import kotlin.reflect.KMutableProperty
import kotlin.reflect.jvm.isAccessible
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

object AppsFlyerManager {
    /**
     * Written by setup and by the waiter coroutine, and read by every wrapper callback to forward
     * events, so it always holds the most recently seen non-wrapper listener.
     */
    private var oldAFListener: AppsFlyerConversionListener? = null
    /**
     * The callbacks read this at call time, so it can be set before or after setup.
     */
    private var listener: ReferrerListener? = null

    fun setAFReferrerListener(listener: ReferrerListener) {
        this.listener = listener
    }

    private const val HQM_DL_REFERRER = "HQM_DL_REFERRER"
    private const val LOGGER_TAG = "AFListener"
    /**
     * Class.forName can throw errors such as NoClassDefFoundError, not only exceptions, so
     * Throwable is caught to let the host app run without AppsFlyer.
     */
    private fun hasAppsFlyerOnClasspath(): Boolean {
        try {
            Class.forName(AppsFlyerLib::class.java.name)
            debug("AppsFlyer is detected", LOGGER_TAG)
            return true
        } catch (e: Throwable) {
            if (HQSdk.isDebug()) {
                e.printStackTrace()
            }
            debug("AppsFlyer not detected", LOGGER_TAG)
            return false
        }
    }

    /**
     * Any Exception during setup is logged and queued as an "hqm_error" event with its stack trace
     * and a utc timestamp rather than thrown to the caller.
     */
    internal fun setupAFReferrerReceiver(context: Context) {
        if (hasAppsFlyerOnClasspath()) {
            try {
                innerSetupAFReferrerReceiver(context)
            } catch (e: Exception) {
                e.printStackTrace()
                error("error: ${e.localizedMessage}", LOGGER_TAG)
                HQSdk.queue(
                    "hqm_error", mapOf(
                        "error" to "Exception in enableReferrerTracking: ${e.localizedMessage}\n${e.stackTrace.contentDeepToString()}",
                        "utc" to System.currentTimeMillis()
                    )
                )
            }
        }
    }

    private fun innerSetupAFReferrerReceiver(context: Context) {
        debug("starting...", LOGGER_TAG)
        // This has to run before registration, because registering replaces the listener that
        // reflection reads.
        oldAFListener = reflectAFListener()
        debug("old detected: ${oldAFListener?.hashCode() ?: 0}", LOGGER_TAG)
        val conversionDataListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {
            override fun onInstallConversionDataLoaded(data: MutableMap<String, String>?) {
                // Forwarding happens first, so the earlier listener receives the data before the
                // SDK stores or parses it.
                oldAFListener?.onInstallConversionDataLoaded(data)
                debug(
                    "old: ${oldAFListener?.hashCode() ?: 0}; onInstallConversionDataLoaded: $data",
                    LOGGER_TAG
                )
                if (data != null) {
                    data.toReferrerString().let {
                        // save network referrer param
                        context.hqmSp()
                            .edit()
                            .putString("af_conversion_info", it)
                            .commit()
                        listener?.onReferrerReceived(it)
                    }
                }
                // The "hqm_af" key is separate from the "hqm_af_open" key used for app opens, so
                // the two paths are gated independently.
                context.doOnce("hqm_af") {
                    parseAFReferrer(context, data)
                }
            }

            override fun onInstallConversionFailure(errorMessage: String?) {
                oldAFListener?.onInstallConversionFailure(errorMessage)
                debug(
                    "old: ${oldAFListener?.hashCode() ?: 0}; onInstallConversionFailure: $errorMessage",
                    LOGGER_TAG
                )
                listener?.onFailed()
            }

            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
                oldAFListener?.onAppOpenAttribution(data)
                debug("old: ${oldAFListener?.hashCode() ?: 0}; onAppOpenAttribution: $data", LOGGER_TAG)
                if (data != null) {
                    data.toReferrerString().let {
                        // save network referrer param
                        context.hqmSp()
                            .edit()
                            .putString("af_attribution_info", it)
                            .commit()
                        listener?.onReferrerReceived(it)
                    }
                }
                context.doOnce("hqm_af_open") {
                    parseAFReferrer(
                        context,
                        data
                    )
                }
            }

            override fun onAttributionFailure(errorMessage: String?) {
                oldAFListener?.onAttributionFailure(errorMessage)
                debug(
                    "old: ${oldAFListener?.hashCode() ?: 0}; onAttributionFailure: $errorMessage",
                    LOGGER_TAG
                )

                listener?.onFailed()
            }
        }
        debug("registering listener; hqm: ${conversionDataListener.hashCode()} user: ${oldAFListener?.hashCode() ?: 0}", LOGGER_TAG)
        registerAFConversionListener(context, conversionDataListener)
        debug("registered listener; hqm: ${conversionDataListener.hashCode()} user: ${oldAFListener?.hashCode() ?: 0}", LOGGER_TAG)
        waitForUserConversionListener(context, conversionDataListener)
    }

    fun parseAFReferrer(context: Context, data: Map<String, String>?) {
        if (data != null) {
            // The map's toString form is passed with the key, and a mutable copy is made because
            // the incoming map is read-only and needs a utc entry.
            context.doIfDiffer(HQM_DL_REFERRER, data.toString()) {
                val map = HashMap<String, Any>(data)
                map["utc"] = System.currentTimeMillis()
                HQSdk.queue(HQM_DL_REFERRER, map)
            }

            // Only presence is checked, so any value of is_first_launch, including "false", enters
            // this branch.
            if (data["is_first_launch"] != null) {
                val afLink = data["link"]?.let { if (it.isNotEmpty()) it else null }
                afLink?.let {
                    val idx = it.indexOf('=')
                    val referrer = it.substring(idx + 1 until it.length)
                    ReferrerManager.parseReferrer(context, referrer, "_af_link")
                }
                // Exceptions from the full-map parse are swallowed, so the link parse above still
                // counts even when this one fails.
                try {
                    ReferrerManager.parseReferrer(
                        context,
                        data.toReferrerString(),
                        "_af"
                    )
                } catch (ignore: Exception) {
                }
            }
        }
    }

    /**
     * Scans the Kotlin members of the runtime AppsFlyerLib class for the first member whose return
     * type is exactly AppsFlyerConversionListener, and reads it through its getter.
     */
    fun reflectAFListener(): AppsFlyerConversionListener? {
        val property = AppsFlyerLib.getInstance().javaClass.kotlin.members.find {
            it.returnType.classifier == AppsFlyerConversionListener::class
        } as KMutableProperty<*>?
        return if (property != null) {
            property.run {
                // Turning off access checks lets a private property be read.
                isAccessible = true
                getter.call() as? AppsFlyerConversionListener
            }
        } else {
            debug("Failed to find AppsFlyerConversionListener", LOGGER_TAG)
            debug("af listener not detected", LOGGER_TAG)
            null
        }
    }

    fun registerAFConversionListener(
        context: Context,
        listener: AppsFlyerConversionListener
    ) {
        AppsFlyerLib.getInstance().registerConversionListener(context, listener)
    }

    /**
     * Polls 20 times with 500 ms pauses, covering about 10 seconds after setup, on the bg helper.
     * Setup ignores the returned Deferred.
     */
    private fun waitForUserConversionListener(context: Context, newListener: AppsFlyerConversionListener): Deferred<String> =
        bg {
            debug("starting AF listener waiter; hqm: ${newListener.hashCode()} user: ${oldAFListener?.hashCode() ?: 0}", LOGGER_TAG)

            repeat(20) {
                val listener = reflectAFListener()
                debug("waiting for AF listener $it...", LOGGER_TAG)
                // change af listener to hqm listener if it has changed
                if (listener != null && listener !== newListener) {
                    // The new listener becomes the target for forwarding before the wrapper is
                    // registered again over it, so that listener still gets every callback.
                    oldAFListener = listener
                    debug("AFListener has changed! user: ${oldAFListener?.hashCode() ?: 0} hqm: ${newListener.hashCode()}", LOGGER_TAG)
                    registerAFConversionListener(context, newListener)
                    debug("replaced; user: ${oldAFListener?.hashCode() ?: 0} with hqm: ${newListener.hashCode()}", LOGGER_TAG)
                }
                delay(500)
            }

            debug(
                "stopping AppsFlyer listener waiter; \nhqm: ${newListener.hashCode()} \nuser: ${oldAFListener?.hashCode() ?: 0}" +
                        "\ncurrent: ${reflectAFListener()?.hashCode() ?: 0}", LOGGER_TAG
            )
        }


}
