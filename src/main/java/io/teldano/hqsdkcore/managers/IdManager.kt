/*
 * Reports the analytics identifiers found in the host app as SDK events, but only when they
 * change. saveUserId starts three independent reports: the Firebase app instance id, the Amplitude
 * device and user ids, and the advertising id. Each SDK is first looked up by class name, so the
 * host app does not have to bundle it, and failures are only passed to debug. The Firebase and
 * Amplitude reports keep the last reported value in hqmSp preferences and log only when the new
 * value differs, while the advertising id goes through doIfDiffer under HQM_AID.
 */
package io.teldano.hqsdkcore.managers

import android.content.Context
import android.os.Bundle
import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.utils.bg
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.doIfDiffer
import io.teldano.hqsdkcore.utils.hqmSp
import java.lang.reflect.Field
import kotlinx.coroutines.delay
import org.json.JSONObject

internal object IdManager {

    /**
     * Event names under which the Amplitude and Firebase ids are logged.
     */
    private const val AMP_SWSDK_USER_ID = "AMP_SWSDK_USER_ID"
    private const val FB_SWSDK_USER_ID = "FB_SWSDK_USER_ID"

    /**
     * Preference keys holding the last reported value, compared before each report so an unchanged
     * id is not logged again.
     */
    private const val AMP_ID_SAVED = "AMP_ID_SAVED_STR"
    private const val FB_ID_SAVED = "FB_ID_SAVED_STR"

    private const val HQM_AID = "HQM_AID"

    // Reads the already created FirebaseAnalytics singleton from its static field
    private val firebaseAnalyticsInstance: FirebaseAnalytics?
        get() = try {
            val firClass: Class<*> = Class.forName(FirebaseAnalytics::class.java.name)

            val fields = firClass.declaredFields
            var analyticsField: Field? = null
            // Takes the first declared field whose type is FirebaseAnalytics; if no such field
            // exists, the getter yields null.
            for (field in fields) {
                if (field.type == FirebaseAnalytics::class.java) {
                    analyticsField = field
                    break
                }
            }

            analyticsField?.let {
                it.isAccessible = true
                // The object argument is ignored for a static field; an unset field yields null.
                it.get(firClass) as? FirebaseAnalytics
            }
        } catch (e: Exception) {
            debug(e)
            null
        }

    private fun hasFirebaseOnClasspath(): Boolean {
        try {
            // Evaluating the class literal fails with NoClassDefFoundError when the library is
            // absent, which is why Throwable rather than Exception is caught here.
            Class.forName(FirebaseAnalytics::class.java.name)
            debug("Firebase is detected", "IdManager")
            return true
        } catch (t: Throwable) {
            debug(t)
        }

        debug("Firebase not detected", "IdManager")
        return false
    }

    private fun hasAmplitudeOnClasspath(): Boolean {
        try {
            Class.forName(AmplitudeClient::class.java.name)
            debug("Amplitude is detected", "IdManager")
            return true
        } catch (t: Throwable) {
            debug(t)
        }

        debug("Amplitude not detected", "IdManager")
        return false
    }

    private fun saveAdvertisingId(context: Context) {
        try {
            val aid = AdvertisingIdClient.getAdvertisingIdInfo(context)?.id.toString()
            context.doIfDiffer(HQM_AID, aid) {
                HQSdk.logEvent(HQM_AID, "aid" to aid)
            }
        } catch (t: Exception) {
            debug(t)
        }
    }

    private fun sendIdToAmplitude(context: Context) {
        if (hasAmplitudeOnClasspath()) {
            val amp = Amplitude.getInstance()
            debug("Amplitude.getInstance successful!", "IdManager")

            bg {
                var iter = 0
                // Polls at most 10 times with 500 ms between checks, about 5 s in all; after that
                // the report goes ahead even if sessionId is still -1.
                while (amp.sessionId == -1L && iter < 10) {
                    debug("Amplitude is detected but sessionId = -1; waiting for sessionId... [${iter}]", "IdManager")
                    delay(500)
                    iter++
                }
            }.invokeOnCompletion {
                // The change key joins both ids, and the string template renders a null userId as
                // the text null, so device id abc with no user gives abcnull.
                val uid = "${amp.deviceId}${amp.userId}"

                if (context.hqmSp().getString(AMP_ID_SAVED, "") != uid) {
                    // Stored with a synchronous commit before logging, so the same uid is not
                    // reported twice.
                    context.hqmSp().edit().putString(AMP_ID_SAVED, uid).commit()

                    val args = JSONObject()
                    args.put("deviceId", amp.deviceId)
                    args.put("ampUserId", amp.userId)
                    args.put("sessionId", amp.sessionId)
                    args.put("sdkuuid", HQSdk.getUuid(context).toString())

                    HQSdk.logEvent(AMP_SWSDK_USER_ID, args)
                }
            }
        }
    }

    private fun sendIdToFirebase(context: Context) {
        if (hasFirebaseOnClasspath()) {
            try {
                firebaseAnalyticsInstance?.let { firebase ->
                    debug("FirebaseAnalytics is initialized", "IdManager")

                    // The check and store run inside the success callback, so nothing is stored or
                    // logged if the task fails.
                    firebase.appInstanceId.addOnSuccessListener { aid ->
                        if (context.hqmSp().getString(FB_ID_SAVED, "") != aid) {
                            context.hqmSp().edit().putString(FB_ID_SAVED, aid).commit()

                            debug("Firebase.appInstanceId successful!", "IdManager")

                            // manually pushing SWSDK uuid as well
                            val args = Bundle()
                            args.putString("fbaid", aid.toString())
                            args.putString("fbiid", firebase.firebaseInstanceId.toString())
                            args.putString("sdkuuid", HQSdk.getUuid(context).toString())

                            HQSdk.logEvent(FB_SWSDK_USER_ID, args)
                        }
                    }
                } ?: debug("FirebaseAnalytics is not initialized", "IdManager")
            } catch (e: Exception) {
                debug(e)
            }
        }
    }

    /**
     * The Firebase and Amplitude reports finish asynchronously, so their events can arrive in any
     * order relative to the advertising id event.
     */
    fun saveUserId(context: Context) {
        sendIdToFirebase(context)
        sendIdToAmplitude(context)
        saveAdvertisingId(context)
    }
}
