/*
 * Shares a stored uuid between apps over broadcasts. A UID_REQUEST is answered with a UID_RESPONSE
 * that carries this app's SWSDK_UUID and is addressed to the requesting package. A UID_RESPONSE is
 * saved through HQSdk.saveUuid and recorded in the shared uuidMap. Once two seconds pass with no
 * further response, checkUuids compares the collected values and reports any mismatch through
 * sendToSlack. The companion state is shared by every receiver instance, and responseString keeps
 * a running log of intents and exceptions that goes into those reports.
 */
package io.teldano.hqsdkcore.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.utils.bg
import io.teldano.hqsdkcore.utils.debug
// Context.getDeviceId() (API 34) is a member that would shadow the extension.
import io.teldano.hqsdkcore.utils.getDeviceId as getWifiDeviceId
import io.teldano.hqsdkcore.utils.hqmSp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class UuidReceiver: BroadcastReceiver() {
    companion object {
        const val UID_REQUEST = "UID_REQUEST"
        const val UID_RESPONSE = "UID_RESPONSE"
        const val UID_KEY = "UID_KEY"
        const val CALLER_PACKAGE_NAME_KEY = "CALLER_PACKAGE_NAME_KEY"

        /**
         * Each UID_RESPONSE cancels this job and replaces it, so only the check scheduled by the
         * latest response runs.
         */
        private var uuidCheckerJob: Job? = null
        /**
         * Only ever appended to here, so it keeps growing for the life of the process.
         */
        internal var responseString = ""
        /**
         * Keyed by the responding package name. A value is null when the response had no UID_KEY
         * extra. Access is guarded by synchronized(uuidMap).
         */
        internal val uuidMap = mutableMapOf<String, String?>()
    }

    /**
     * Runs with the uuidMap lock held by its caller and does nothing when HQSdk.instance is null.
     * The first non-null value in the map becomes the reference uuid, and a report is sent when
     * that reference is null or empty.
     */
    internal fun checkUuids(context: Context) {
        HQSdk.instance?.let { sdk ->
            val randomUuid = uuidMap.takeIf { it.isNotEmpty() }?.entries?.first { it.value != null }?.value
            if(randomUuid.isNullOrEmpty()) {
                sdk.sendToSlack(">Invalid uuid `$randomUuid`.\napiKey: `${sdk.hqmSp.getString("API_KEY", "")}` \n" +
                        "uuid: `${HQSdk.getUuid(context)}`\n" +
                        "version: `1.2.3-beta06`\n" +
                        "isDebug: `${HQSdk.isDebug()}`\n" +
                        "deviceId: `${context.getWifiDeviceId()}`\n" +
                        "manufacturer: `${Build.MANUFACTURER}`; `${Build.DEVICE}`; `${Build.BRAND}`; `${Build.FINGERPRINT}`; `${Build.HARDWARE}`" +
                        "; `${Build.ID}`; `${Build.BOARD}`; `${Build.MODEL}`; `${Build.PRODUCT}`; `${Build.TAGS}`; `${Build.HOST}`; `${Build.USER}`" +
                        "; `${Build.TYPE}`\n" +
                        "api: `${Build.VERSION.SDK_INT}`\n" +
                        "isInitialized: `${HQSdk.isInitialized}`\n" +
                        "requestString: ${HQSdk.requestString}\n" +
                        "responseString: $responseString\n" +
                        "uuidMap: ```$uuidMap```")
            }

            // With {a: "x", b: "x", c: "y"} the reference is "x" and wrongUuids is {c: "y"}, so a
            // report is sent. Null values also count as different from the reference.
            val wrongUuids = uuidMap.filter { it.value != randomUuid }
            if(wrongUuids.isNotEmpty()) {
                sdk.sendToSlack(">User has different uuids.\napiKey: `${sdk.hqmSp.getString("API_KEY", "")}` \n" +
                        "uuid: `${HQSdk.getUuid(context)}`\n" +
                        "version: `1.2.3-beta06`\n" +
                        "isDebug: `${HQSdk.isDebug()}`\n" +
                        "deviceId: `${context.getWifiDeviceId()}`\n" +
                        "manufacturer: `${Build.MANUFACTURER}`; `${Build.DEVICE}`; `${Build.BRAND}`; `${Build.FINGERPRINT}`; `${Build.HARDWARE}`" +
                        "; `${Build.ID}`; `${Build.BOARD}`; `${Build.MODEL}`; `${Build.PRODUCT}`; `${Build.TAGS}`; `${Build.HOST}`; `${Build.USER}`" +
                        "; `${Build.TYPE}`\n" +
                        "api: `${Build.VERSION.SDK_INT}`\n" +
                        "isInitialized: `${HQSdk.isInitialized}`\n" +
                        "requestString: ${HQSdk.requestString}\n" +
                        "responseString: $responseString\n" +
                        "uuidMap: ```$uuidMap```")
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        try {
            debug("onReceive ${intent?.action} in ${context?.packageName}", tag = "UuidReceiver")
            // Missing extras appear as "null" in this log line.
            responseString += "\n`${intent?.action}` from `${intent?.getStringExtra(CALLER_PACKAGE_NAME_KEY)}` with uid: `${intent?.getStringExtra(UID_KEY)}`\n"
            intent?.let {
                when (it.action) {
                    UID_REQUEST -> {
                        // The request is answered only when this app already has a stored uuid;
                        // otherwise it is ignored.
                        context?.hqmSp()?.getString("SWSDK_UUID", null)?.let { uuid ->
                            Intent(UID_RESPONSE).let { responseIntent ->
                                debug(
                                    "UID_REQUEST arrived; " +
                                            "sending UID_RESPONSE from " +
                                            "${context.packageName} to " +
                                            "${intent.getStringExtra(CALLER_PACKAGE_NAME_KEY)} " +
                                            "with uuid: $uuid",
                                    tag = "UuidReceiver"
                                )
                                // Addresses the response to the requester only. The extra added
                                // next tells the requester which package answered, so it can key
                                // its uuidMap.
                                responseIntent.setPackage(intent.getStringExtra(CALLER_PACKAGE_NAME_KEY))
                                responseIntent.putExtra(CALLER_PACKAGE_NAME_KEY, context.packageName)
                                responseIntent.putExtra(UID_KEY, uuid)
                                // Lets the response reach a requester whose app is in the stopped
                                // state.
                                responseIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                                context.sendBroadcast(responseIntent)
                            }
                        }
                    }
                    UID_RESPONSE -> {
                        val uuid = intent.getStringExtra(UID_KEY)
                        // A missing caller extra becomes the text "null", so all such responses
                        // share that single key.
                        val packageName = intent.getStringExtra(CALLER_PACKAGE_NAME_KEY).toString()
                        debug("UID_RESPONSE arrived from ${packageName}; uuid: $uuid", tag = "UuidReceiver")
                        context?.let { ctx ->
                            HQSdk.saveUuid(ctx, uuid)
                        }

                        // Debounce: with responses at 0 s, 1 s and 2.5 s, only the last scheduled
                        // check runs, at 4.5 s.
                        uuidCheckerJob?.cancel()
                        synchronized(uuidMap) {
                            uuidMap[packageName] = uuid
                            // check the collected uuids once responses stop arriving for 2 seconds
                            uuidCheckerJob = bg {
                                delay(2000)
                                // The check takes the lock again, so responses arriving at the
                                // same time cannot change the map while it is being read.
                                context?.let { ctx ->
                                    synchronized(uuidMap) { checkUuids(ctx) }
                                }
                            }
                        }

                    }
                    else -> {}
                }
            }
        }
        catch(t: Throwable) {
            // Every throwable is caught so a failure ends here inside onReceive, and its message
            // is appended to responseString for later reports.
            t.printStackTrace()
            responseString += "\nex: ${t.message}"
        }
    }

}
