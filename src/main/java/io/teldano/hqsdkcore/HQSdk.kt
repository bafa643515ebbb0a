package io.teldano.hqsdkcore

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.work.NetworkType
import io.teldano.hqsdkcore.api.impl.HqmApi
import io.teldano.hqsdkcore.api.impl.HqmNetworkApi
import io.teldano.hqsdkcore.api.interfaces.HqmCallback
import io.teldano.hqsdkcore.jobs.Silo
import io.teldano.hqsdkcore.jobs.SiloJob
import io.teldano.hqsdkcore.managers.ConsistencyManager
import io.teldano.hqsdkcore.managers.DelayedStarter
import io.teldano.hqsdkcore.managers.IdManager
import io.teldano.hqsdkcore.managers.ReferrerManager
import io.teldano.hqsdkcore.models.GroupResponse
import io.teldano.hqsdkcore.models.SiloData
import io.teldano.hqsdkcore.receivers.UuidReceiver
import io.teldano.hqsdkcore.utils.JobSchedulerUtils
import io.teldano.hqsdkcore.utils.Queueable
import io.teldano.hqsdkcore.utils._apiKey
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.hasSomeSpace
import io.teldano.hqsdkcore.utils.hqmJobSp
import io.teldano.hqsdkcore.utils.hqmSp
import io.teldano.hqsdkcore.utils.io
import io.teldano.hqsdkcore.utils.retryIOOnException
import io.teldano.hqsdkcore.utils.setPackageId
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The SDK's entry point: the app calls [init] once, then logs events.
 */
class HQSdk private constructor(private val context: Context) {

    internal val hqmSp: SharedPreferences = context.hqmSp()

    private val api = HqmNetworkApi(context)

    /** Reports go out only where the reports are allowed and the device is no test device. */
    fun sendToSlack(text: String) {
        if (api.getAllowSlackDebug()) api.sendSlackMessage(text)
    }

    companion object {
        private const val UUID_KEY = "SWSDK_UUID"
        private const val USER_ID_KEY = "SWSDK_USER_ID"
        private const val ALL_REFS_KEY = "all_refs"
        private const val SILO_JOB = "SiloJob"
        private const val SILO_JOB_INTERVAL_MINUTES = 15L
        private const val UPLOAD_DELAY = 2000L

        private var debug = false

        @Volatile
        var isInitialized = false
            private set

        /** In read-only mode the SDK shuts down after each upload. */
        @Volatile
        var isReadOnly = false

        @Volatile
        var instance: HQSdk? = null
            private set

        /** What init asked the other apps for, for the uuid reports. */
        var requestString = ""
            private set

        fun isDebug() = debug

        fun init(context: Context, apiKey: String, isDebug: Boolean = false, isTestDevice: Boolean = false) {
            val appContext = context.applicationContext
            debug = isDebug
            appContext.setPackageId(isTestDevice)
            appContext._apiKey = apiKey
            val uuid = getUuid(appContext) ?: UUID.randomUUID().toString().also { saveUuid(appContext, it) }
            val sdk = HQSdk(appContext)
            instance = sdk

            Intent(UuidReceiver.UID_REQUEST).let { request ->
                request.putExtra(UuidReceiver.CALLER_PACKAGE_NAME_KEY, appContext.packageName)
                request.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                appContext.sendBroadcast(request)
                requestString += "\n`${UuidReceiver.UID_REQUEST}` from `${appContext.packageName}` with uid: `$uuid`\n"
            }

            io {
                hasSomeSpace = hasSomeSpace()
                ConsistencyManager.init(appContext)
                Queueable.getInstance(appContext)
                // Before the registration: in read-only mode its upload shuts down, cancelling this job.
                JobSchedulerUtils.schedule<SiloJob>(
                    appContext, SILO_JOB_INTERVAL_MINUTES, TimeUnit.MINUTES, SILO_JOB, NetworkType.CONNECTED
                )
                register(sdk, uuid)
                ReferrerManager.enableReferrerTracking(appContext)
                IdManager.saveUserId(appContext)
            }
        }

        /**
         * Registers the uuid until the server gives a secret, makes the upload cipher from it and
         * uploads what was queued meanwhile.
         */
        private suspend fun register(sdk: HQSdk, uuid: String) {
            retryIOOnException {
                sdk.api.register(uuid) {
                    HqmApi.initCipher(sdk.api.getApiSecret().orEmpty())
                    isInitialized = true
                }
            }
            if (isInitialized) Silo.uploadData(sdk.context)
        }

        /** Registers the stored uuid again, after the server rejected the secret. */
        suspend fun reregister(context: Context) {
            val sdk = instance ?: return
            getUuid(context)?.let { register(sdk, it) }
        }

        fun getUuid(context: Context): String? = context.hqmSp().getString(UUID_KEY, null)

        /** Keeps a uuid that another app shared; an empty one is ignored. */
        fun saveUuid(context: Context, uuid: String?) {
            if (!uuid.isNullOrEmpty()) context.hqmSp().edit().putString(UUID_KEY, uuid).commit()
        }

        /** The app's own id of the user, sent with the uploads as c_uuid. */
        fun getUserId(context: Context): String? = context.hqmSp().getString(USER_ID_KEY, null)

        fun setUserId(context: Context, id: String) {
            context.hqmSp().edit().putString(USER_ID_KEY, id).commit()
        }

        /** Every referrer received, separated by ';'. */
        fun getAllReferrers(context: Context): String = context.hqmSp().getString(ALL_REFS_KEY, "").orEmpty()

        fun logEvent(name: String, params: Map<String, Any?>) {
            Queueable.logEvent(name, params)
            uploadSoon()
        }

        fun logEvent(name: String, bundle: Bundle) {
            Queueable.logEvent(name, bundle)
            uploadSoon()
        }

        fun logEvent(name: String, jsonObject: JSONObject) {
            Queueable.logEvent(name, jsonObject)
            uploadSoon()
        }

        fun logEvent(name: String, vararg params: Pair<String, Any?>) {
            Queueable.logEvent(name, *params)
            uploadSoon()
        }

        fun queue(name: String, map: Map<String, Any?>) {
            Queueable.queueSingle(name, map)
            uploadSoon()
        }

        /** A burst of events leads to one upload, [UPLOAD_DELAY] after it. */
        private fun uploadSoon() {
            val sdk = instance ?: return
            DelayedStarter.suppressSpam(SILO_JOB, UPLOAD_DELAY) {
                io { Silo.uploadData(sdk.context) }
            }
        }

        internal fun sendToSilo(context: Context, siloData: SiloData) =
            instance?.api?.sendToSilo(HqmApi.cipherInstance, siloData)

        fun getUserGroups(context: Context, callback: HqmCallback<List<GroupResponse>>) {
            val api = instance?.api ?: return callback.onError(IllegalStateException("HQSdk is not initialized"))
            getUuid(context)?.let { api.getUserGroups(it, callback) }
        }

        fun getUserGroupsSync(context: Context): List<GroupResponse>? =
            getUuid(context)?.let { instance?.api?.getUserGroupsSync(it) }

        fun enableDeepLinkTracking(activity: Activity?) = ReferrerManager.enableDeepLinkTracking(activity)

        /** Cancels the scheduled jobs; the SDK uploads nothing until it is started again. */
        fun shutdown(context: Context) {
            debug("Shutting down", "HQSdk")
            JobSchedulerUtils.cancelAll(context, context.hqmJobSp())
            isInitialized = false
        }
    }
}
