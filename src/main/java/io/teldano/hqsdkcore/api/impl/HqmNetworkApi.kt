/*
 * Talks to the SDK backend through Retrofit on an OkHttp client. Registration trades a uuid and
 * package name for a secret, which is kept in the SDK shared preferences. Every request with a
 * body passes through one interceptor, which signs it and then looks at failed responses. That
 * interceptor logs failures, queues optional Slack reports, and on a 403 invalid-signature error
 * clears the secret and cipher and registers again. The interceptor, register, saveSecret and
 * sendSlackMessage share oldSecret, registrationFailedCounter and the pending Slack queue, and
 * signed calls need register to have saved a secret first.
 */
package io.teldano.hqsdkcore.api.impl

import android.content.Context
import android.os.Build
import com.google.gson.reflect.TypeToken
import io.teldano.hqsdkcore.HQSdk
import io.teldano.hqsdkcore.api.interfaces.EndPointsApi
import io.teldano.hqsdkcore.api.interfaces.HqmCallback
import io.teldano.hqsdkcore.models.ApiKey
import io.teldano.hqsdkcore.models.ApiResponse
import io.teldano.hqsdkcore.models.EncodedRequest
import io.teldano.hqsdkcore.models.GroupResponse
import io.teldano.hqsdkcore.models.SiloData
import io.teldano.hqsdkcore.models.UserGroupsRequestBody
import io.teldano.hqsdkcore.models.WithUuid
import io.teldano.hqsdkcore.utils.bg
import io.teldano.hqsdkcore.utils.debug
import io.teldano.hqsdkcore.utils.error
import io.teldano.hqsdkcore.utils._apiKey
import io.teldano.hqsdkcore.utils.getSignature
import io.teldano.hqsdkcore.utils.gson
import io.teldano.hqsdkcore.utils.hqmHeaders
import io.teldano.hqsdkcore.utils.hqmPackageName
import io.teldano.hqsdkcore.utils.hqmSp
import io.teldano.hqsdkcore.utils.isTestDevice
import io.teldano.hqsdkcore.utils.sign
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class HqmNetworkApi(val context: Context) {

    companion object {

        /**
         * Preference key for the Slack-report switch; getAllowSlackDebug reads it with a default
         * of true, so reports are on until it is set to false.
         */
        internal const val IS_SLACK_ALLOWED = "IS_SLACK_ALLOWED"
        /**
         * Last URL path segment that makes requestWithSign sign with the api key instead of the
         * stored secret.
         */
        private const val REGISTER_SEGMENT = "register"

        internal const val STATUS_OK = "ok"
        private const val FAIL = "fail"
        internal const val API_KEY = "API_KEY"

        private const val BASE_URL = "https://sdk-api.vendor.example/"
        /** A system property that points the SDK at another server; BASE_URL when unset. */
        internal const val API_URL_SETTING = "io.teldano.hqsdkcore.apiUrl"
        /**
         * Shared-preferences key holding the secret returned by register.
         */
        private const val API_SECRET = "API_SECRET"
        /**
         * Number of response-body bytes buffered before the body is read for logging; the same cap
         * trims the Slack report text.
         */
        private const val MAX_REQUEST_BYTES = 2048L
        /**
         * Failures on this path are not reported, so a failed Slack post cannot queue another
         * Slack report.
         */
        private const val SLACK_PATH = "/services/SLACK_WEBHOOK_PATH"
        /**
         * Matched exactly against each entry of a 403 response's errors list.
         */
        private const val INVALID_SIGNATURE = "access denied: invalid signature"
        private const val REGISTRATION_FAILED = "fail to create user token"
    }

    /**
     * Secret as it stood just before clearSecretAndCipher blanked it; saveSecret uses it to report
     * a replacement and then resets it to null.
     */
    private var oldSecret: String? = null
    /**
     * Counts "fail to create user token" 500 responses; parseErrors stops inspecting failures once
     * it reaches 4, and a register call that returns a secret resets it to 0.
     */
    private var registrationFailedCounter = 0
    /**
     * Reports waiting for the next flush; being a set, identical texts queued in one window are
     * sent once.
     */
    private val slackMessages = mutableSetOf<String>()
    /**
     * The pending delayed flush, replaced each time sendSlackMessage is called.
     */
    private var slackCoroutine: Job? = null

    private val apiKey by lazy { context._apiKey }
    /**
     * The base URL is read from the system property once, on first use, so later changes to the
     * property have no effect.
     */
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty(API_URL_SETTING) ?: BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    private val api by lazy {
        retrofit
            .create(EndPointsApi::class.java)
    }

    /**
     * Application interceptor: it signs and sends the request, then checks the response by its
     * encoded path before Retrofit reads it.
     */
    private val signatureInjector = Interceptor { chain ->
            val response = chain.getSignedResponse()
            val path = response.request().url().encodedPath()
            response.parseErrors(path)
            response
        }

    private val ipv4Dns by lazy { DnsSelector(DnsSelector.Mode.IPV4_FIRST) }
    private val okHttp by lazy {
        OkHttpClient
            .Builder().apply {
                dns(ipv4Dns)
                // The signer is added before the logging interceptor, so in debug builds the log
                // shows the signed request.
                addInterceptor(signatureInjector)
                if (HQSdk.isDebug()) {
                    addInterceptor(HttpLoggingInterceptor().apply { setLevel(HttpLoggingInterceptor.Level.BODY) })
                }
                // Only read and write timeouts are set; the connect timeout keeps the OkHttp
                // default.
                readTimeout(20, TimeUnit.SECONDS)
                writeTimeout(20, TimeUnit.SECONDS)
            }
            .build()
    }


    /**
     * Saves the current secret into oldSecret before removing it. commit writes synchronously, so
     * the next getApiSecret already returns empty. The cached HqmApi.cipherInstance is dropped so
     * it is not reused.
     */
    private fun clearSecretAndCipher() {
        oldSecret = getApiSecret()
        context.applicationContext.hqmSp().edit().putString(API_SECRET, null).commit()
        HqmApi.cipherInstance = null
    }


    private fun Interceptor.Chain.getSignedResponse(): Response {
        val request = requestWithSign()
        return proceed(request)
    }

    // Register calls are signed with the api key, all other calls with the stored secret.
    private fun Interceptor.Chain.requestWithSign(): Request {
        // Requests without a body are sent unsigned. If sign returns null, the unsigned original
        // is used. A register call with an empty api key falls through to the secret branch, and
        // with no secret either it goes out unsigned.
        var originalRequest = request()
        val body = originalRequest.body()
        if (body != null) {
            originalRequest =
                (if (originalRequest.url().pathSegments().last() == REGISTER_SEGMENT && apiKey.isNotEmpty()) {
                    body.sign(originalRequest, apiKey)
                } else {
                    if (!getApiSecret().isNullOrEmpty()) {
                        body.sign(originalRequest, getApiSecret().toString())
                    } else {
                        originalRequest
                    }
                }) ?: originalRequest
        }
        return originalRequest
    }

    /**
     * Acts only on status "fail". Each errors entry equal to INVALID_SIGNATURE clears the secret
     * and starts a background reregister, and any exception from that job is logged.
     */
    private fun parse403(apiResponse: ApiResponse) {
        when (apiResponse.status) {
            FAIL -> apiResponse.errors?.forEach {
                when (it) {
                    INVALID_SIGNATURE -> {
                        clearSecretAndCipher()
                        bg {
                            HQSdk.reregister(context)
                        }.invokeOnCompletion { cause ->
                            cause?.let { it ->
                                error(it.toString(), "Secret")
                                it.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun parse500(apiResponse: ApiResponse) {
        when (apiResponse.status) {
            FAIL -> when (apiResponse.message) {
                // Post-increment: the old value is compared with 3 before the counter goes up, so
                // a counter of 3 becomes 4 without logging, and parseErrors then stops calling
                // here.
                REGISTRATION_FAILED -> if (registrationFailedCounter++ > 3) {
                    error("HQM registration failed. Please submit issue to support@sdk-vendor.example")
                }
            }
        }
    }

    /**
     * Responses from /sdk/register are only buffered and never parsed here, because register
     * handles their errors itself. request() buffers without consuming, so Retrofit still reads
     * the whole body afterwards. An IOException while buffering is ignored, and the snapshot then
     * holds whatever was read.
     */
    private fun Response.parseErrors(path: String) {
        body()?.source()?.let { bodySource ->
            if (path == "/sdk/register") {
                try {
                    bodySource.request(MAX_REQUEST_BYTES)
                } catch (e: IOException) {
                }
                return@let
            }
            // Only non-2xx responses are inspected, and only while fewer than 4 registration
            // failures have been counted.
            if (!isSuccessful && registrationFailedCounter < 4 && path != SLACK_PATH) {
                try {
                    bodySource.request(MAX_REQUEST_BYTES)
                } catch (e: IOException) {
                }
                // snapshot copies the buffered bytes without draining them; this can be more than
                // 2048 bytes, so the Slack text is cut to 2048 characters.
                val errorText = bodySource.buffer().snapshot().utf8()
                if (getAllowSlackDebug())
                    sendSlackMessage(
                        "`${code()}` in `$path`; " +
                            "\napiKey set: `${apiKey.isNotEmpty()}`" +
                            "\nuuid: `${HQSdk.getUuid(context)}`" +
                            "\ncounter: `$registrationFailedCounter`" +
                            "\nsecret set: `${!getApiSecret().isNullOrEmpty()}`\n" +
                            "\nversion: `1.2.3-beta06`" +
                            "\nisTestDevice: `$isTestDevice`" +
                            "\nhqmPackageName: `$hqmPackageName`" +
                            "\nisDebug: `${HQSdk.isDebug()}`" +
                            "\n```${errorText?.take(2048)}```"
                    )
                // A body that is not valid ApiResponse JSON is logged and becomes null, which
                // skips the status handling below.
                val apiResponse = errorText?.let { text ->
                    try {
                        gson.fromJson<ApiResponse>(
                            text,
                            object : TypeToken<ApiResponse>() {}.type
                        )
                    } catch (e: Exception) {
                        error(
                            "Exception occurred in interceptor: ${e.localizedMessage}\n$e",
                            "Secret"
                        )
                        e.printStackTrace()
                        null
                    }
                }
                apiResponse?.let {
                    error("Request failed\nstatus:${it.status}\nmessage:${it.message}\nerrors:${it.errors}", "Secret")
                    // Only 403 and 500 trigger extra handling; other codes are just logged.
                    if (code() == 403) {
                        parse403(it)
                    } else if (code() == 500) {
                        parse500(it)
                    }
                }
            }
        }
    }

    /**
     * A non-empty oldSecret means the secret was cleared after an invalid signature, so the new
     * one is reported as a change. oldSecret is then reset, the secret is committed synchronously,
     * and it is read back; an empty read-back is logged and reported.
     */
    private fun saveSecret(secret: String) {
        context.applicationContext.hqmSp().apply {
            if (!oldSecret.isNullOrEmpty()) {
                if (getAllowSlackDebug())
                    sendSlackMessage(
                        ">Secret has changed! \napiKey set: `${apiKey.isNotEmpty()}` \nuuid: `${HQSdk.getUuid(context)}`" +
                            "\nnew secret differs: `${oldSecret != secret}`" +
                            "\nversion: `1.2.3-beta06`" +
                            "\nisDebug: `${HQSdk.isDebug()}`" +
                            "\nmanufacturer: `${Build.MANUFACTURER}`; " +
                            "`${Build.DEVICE}`; " +
                            "`${Build.BRAND}`; " +
                            "`${Build.FINGERPRINT}`; " +
                            "`${Build.HARDWARE}`; " +
                            "`${Build.ID}`; " +
                            "`${Build.BOARD}`; " +
                            "`${Build.MODEL}`; " +
                            "`${Build.PRODUCT}`; " +
                            "`${Build.TAGS}`; " +
                            "`${Build.HOST}`; " +
                            "`${Build.USER}`; " +
                            "`${Build.TYPE}`" +
                            "\napi: `${Build.VERSION.SDK_INT}`"
                    )
            }
            oldSecret = null
            edit().putString(API_SECRET, secret).commit()
            if (getApiSecret().isNullOrEmpty()) {
                error("Could not save secret!", "HqmNetworkApi")
                if (getAllowSlackDebug())
                    sendSlackMessage(
                        ">Cannot save secret! \napiKey set: `${apiKey.isNotEmpty()}` \nuuid: `${HQSdk.getUuid(context)}`" +
                            "\nsecret received: `${secret.isNotEmpty()}`\napiSecret set: `${!getApiSecret().isNullOrEmpty()}`" +
                            "\nversion: `1.2.3-beta06`" +
                            "\nisDebug: `${HQSdk.isDebug()}`" +
                            "\nmanufacturer: `${Build.MANUFACTURER}`; " +
                            "`${Build.DEVICE}`; " +
                            "`${Build.BRAND}`; " +
                            "`${Build.FINGERPRINT}`; " +
                            "`${Build.HARDWARE}`; " +
                            "`${Build.ID}`; " +
                            "`${Build.BOARD}`; " +
                            "`${Build.MODEL}`; " +
                            "`${Build.PRODUCT}`; " +
                            "`${Build.TAGS}`; " +
                            "`${Build.HOST}`; " +
                            "`${Build.USER}`; " +
                            "`${Build.TYPE}`" +
                            "\napi: `${Build.VERSION.SDK_INT}`"
                    )
            }
        }
    }

    /**
     * Slack reports need the preference to be true (the default when unset) and the device not to
     * be a test device.
     */
    internal fun getAllowSlackDebug() = context
        .applicationContext
        .hqmSp()
        .getBoolean(IS_SLACK_ALLOWED, true) && !isTestDevice

    /**
     * When the key is missing, including after clearSecretAndCipher removed it by writing null,
     * the "" default comes back, so callers check isNullOrEmpty.
     */
    fun getApiSecret(): String? =
        context.applicationContext.hqmSp().getString(API_SECRET, "").also {
            if (it.isNullOrEmpty()) {
                debug("Secret is empty!", "HqmNetworkApi")
            }
        }

    /**
     * Signs the JSON form of WithUuid(uuid) with the stored secret, which is "" when none is
     * saved.
     */
    internal fun getSignatureWithSecret(uuid: String): String? {
        val json = gson.toJson(WithUuid(uuid))
        return getSignature(json, getApiSecret().toString())
    }

    /**
     * Runs asynchronously. A 2xx response with a null body and any non-2xx response both reach
     * onError; the latter's message holds the code and the error-body text.
     */
    fun getUserGroups(uuid: String, callback: HqmCallback<List<GroupResponse>>) {
        api.getUserGroups(UserGroupsRequestBody(uuid), hqmHeaders).enqueue(object : Callback<List<GroupResponse>> {
            override fun onFailure(call: Call<List<GroupResponse>>, t: Throwable) {
                callback.onError(t)
            }

            override fun onResponse(
                call: Call<List<GroupResponse>>,
                response: retrofit2.Response<List<GroupResponse>>
            ) {
                if (response.isSuccessful) {
                    response.body()?.let {
                        callback.onSuccess(it)
                    } ?: callback.onError(Exception("${response.code()} Response body is empty"))
                } else {
                    callback.onError(Exception("${response.code()} ${response.errorBody()?.string()}"))
                    "getUserGroups: ${response.code()} ${response.errorBody()}".debug
                }
            }
        })
    }

    /**
     * Blocking version: it returns null on a non-2xx response or any exception, and must run off
     * the main thread.
     */
    fun getUserGroupsSync(uuid: String): List<GroupResponse>? {
        return try {
            val response = api.getUserGroups(UserGroupsRequestBody(uuid), hqmHeaders).execute()
            if (response.isSuccessful) response.body()
            else null
        } catch (e: Exception) {
            "getUserGroupsSync: ${e.localizedMessage}".error
            e.printStackTrace()
            null
        }
    }

    /**
     * Blocks on the network. The secret is saved before function runs, so the callback can already
     * make signed calls; the failure counter is reset afterwards.
     */
    fun register(uuid: String, function: () -> (Unit)) {
        debug("registering uuid: $uuid", "Registration")
        val response = api
            .register(ApiKey(uuid, hqmPackageName), hqmHeaders)
            .execute()
        if (response.isSuccessful) {
            response.body()?.secret?.let {
                saveSecret(it)
                function()
                registrationFailedCounter = 0
            }
        } else {
            // A non-2xx response throws IOException with the code and error body, so callers see
            // registration failures as exceptions.
            val errorBody = response.errorBody()?.string()
            error(
                "isSuccessful: ${response.isSuccessful}" +
                    "; body: $errorBody" +
                    "; code: ${response.code()}",
                "Registration"
            )
            throw IOException(
                "Registration failed: isSuccessful: ${response.isSuccessful}" +
                    "; body: $errorBody" +
                    "; code: ${response.code()}"
            )
        }
        // Reached only on a 2xx response; a null body or null secret is still a failure and
        // throws.
        if (response.body()?.secret == null) {
            error(
                "isSuccessful: ${response.isSuccessful} " +
                    "secret is null; message: ${response.body()?.message}" +
                    "; code: ${response.code()}",
                "Registration"
            )
            throw IOException(
                "Registration failed: isSuccessful: ${response.isSuccessful} " +
                    "secret is null; message: ${response.body()?.message}" +
                    "; code: ${response.code()}"
            )
        }
    }

    /**
     * Debounces reports: each call cancels the pending flush and starts a new 5-second wait. For
     * example, three calls one second apart lead to one flush about 5 s after the last, which
     * posts three separate messages and empties the set.
     */
    @Synchronized
    internal fun sendSlackMessage(text: String) {
        // The set is also read by the flush coroutine on another thread, hence the lock on it next
        // to @Synchronized.
        synchronized(slackMessages) {
            slackMessages.add(text)
        }
        slackCoroutine?.cancel()
        slackCoroutine = bg {
            delay(5_000)
            synchronized(slackMessages) {
                slackMessages.forEach {
                    // Each queued text is its own Slack post; the results are ignored.
                    api.slack(mapOf("text" to it)).enqueue(object : Callback<Unit> {
                        override fun onFailure(call: Call<Unit>, t: Throwable) {
                        }

                        override fun onResponse(call: Call<Unit>, response: retrofit2.Response<Unit>) {
                        }
                    })
                }
                slackMessages.clear()

            }
        }
    }

    /**
     * If encode gives null, no call is built and the result is null; otherwise the Retrofit call
     * is returned without being run.
     */
    internal fun sendToSilo(cipher: Cipher?, siloData: SiloData) =
        siloData.encode(cipher)?.let {
            api
                .sendToSilo(
                    EncodedRequest(
                        it,
                        uuid = siloData.uuid
                    ),
                    hqmHeaders
                )
        }
}
