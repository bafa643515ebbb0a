/*
 * Shared helpers for the SDK. They persist flags and settings in the "sw_sdk" preferences through
 * Context extensions, and build on that store for run-once and run-on-change gates. They also wrap
 * logging that only emits debug output when HQSdk.isDebug() is true, launch coroutines on global
 * or main scopes, and retry suspend blocks with capped exponential backoff. Outgoing requests can
 * be signed with a Base64 HMAC-SHA1 header. The rest are hashing, hex, map conversion, permission
 * and free-space checks.
 */
package io.teldano.hqsdkcore.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.util.Pair
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import io.teldano.hqsdkcore.HQSdk
import java.io.IOException
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

const val DISABLE_BACKGROUND_ACTIVITY = "DISABLE_BACKGROUND_ACTIVITY"
const val SDK_FIRST_STARTUP_TIME = "SDK_FIRST_STARTUP_TIME"

/**
 * Each persisted property writes with commit(), so the value is on disk before the setter returns,
 * at the cost of blocking the calling thread.
 */
internal var Context.sdkFirstStartupTime: Long
  get() = hqmSp().getLong(SDK_FIRST_STARTUP_TIME, 0)
  set(value) {
    hqmSp().edit().putLong(SDK_FIRST_STARTUP_TIME, value).commit()
  }

internal var Context.disableBackgroundActivity: Boolean
  get() = hqmSp().getBoolean(DISABLE_BACKGROUND_ACTIVITY, false)
  set(value) {
    hqmSp().edit().putBoolean(DISABLE_BACKGROUND_ACTIVITY, value).commit()
  }

internal var Context._apiKey: String
  get() = hqmSp().getString("API_KEY", "")!!
  set(value) {
    hqmSp().edit().putString("API_KEY", value).commit()
  }

internal var Context.isSlackAllowed: Boolean
  get() = hqmSp().getBoolean("IS_SLACK_ALLOWED", false)
  set(value) {
    hqmSp().edit().putBoolean("IS_SLACK_ALLOWED", value).commit()
  }

internal val gson by lazy { Gson() }

internal inline fun Any?.ifNull(function: () -> Unit) {
  if (this == null) {
    function()
  }
}

/**
 * Runs the action when str differs from the value last stored under this tag. The new value is
 * committed before the action runs, so an action that throws is not retried for the same str.
 */
internal fun Context.doIfDiffer(tag: String, str: String, function: () -> Unit) {

  val hqSharedPreferences = applicationContext.hqmSp()
  val oldVer = hqSharedPreferences.getString("doINE_$tag", "")
  if (oldVer != str) {
    hqSharedPreferences.edit().putString("doINE_$tag", str).commit()
    function()
  }
}

/** Runs the action only the first time it is called with the given tag. */
internal fun Context.doOnce(tag: String, function: () -> Unit) {
  val hqSharedPreferences = applicationContext.hqmSp()
  val oldVer = hqSharedPreferences.getBoolean("doOnce_$tag", false)
  if (oldVer != true) {
    // The flag is committed before the action runs, so an action that throws will still not run
    // again.
    hqSharedPreferences.edit().putBoolean("doOnce_$tag", true).commit()
    function()
  }
}

/**
 * Null values are skipped, so the map never gains a key for an absent value. The JvmName overload
 * below exposes the same call to Java callers.
 */
internal fun <K, V> MutableMap<K, V>.excludeNullAndPut(key: K, value: V?) {
  if (value != null) put(key, value)
}

@JvmName("excludeNullAndPutInto")
internal fun <K, V> excludeNullAndPut(map: MutableMap<K, V>, key: K, value: V?) = map.excludeNullAndPut(key, value)

/**
 * Builds a query-like string from Map.toString: {a=1, b=2} becomes "{a=1&b=2}", then the braces
 * are dropped to give "a=1&b=2". An empty map gives "". Any ", " inside a value is replaced as
 * well.
 */
internal fun Map<String, Any?>.toReferrerString() =
    toString().replace(", ", "&").drop(1).dropLast(1)

/**
 * Logging helpers return their receiver, so a message can be logged inline while it is also
 * returned or thrown.
 */
internal val String.error: String
  get() {
    Log.e("HQM", this)
    return this
  }

internal fun String.error(tag: String): String {
  Log.e("HQM_$tag", this)
  return this
}

internal val String.debug: String
  get() {
    if (HQSdk.isDebug()) {
      Log.d("HQM", this)
    }
    return this
  }

internal fun String.debug(tag: String): String {
  if (HQSdk.isDebug()) {
    Log.d("HQM_$tag", this)
  }
  return this
}

@JvmName("debugMessage")
internal fun debug(message: String, tag: String) = message.debug(tag)

@JvmName("errorMessage")
internal fun error(message: String, tag: String) {
  message.error(tag)
}

internal fun debug(throwable: Throwable) {
  if (HQSdk.isDebug()) {
    Log.d("HQM", throwable.toString(), throwable)
  }
}

/**
 * Reads ANDROID_ID from Settings.Secure and falls back to the Settings.System table only when the
 * first lookup returns null.
 */
internal fun Context.getId(): String? {
  var id = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
  id ?: let {
    id = Settings.System.getString(this.contentResolver, Settings.Secure.ANDROID_ID)
  }
  return id
}

/**
 * One digest instance is reused across calls; digest() resets it, so each toSha256 call hashes
 * only its own input.
 */
private val hasherDigest by lazy { MessageDigest.getInstance("SHA-256") }

internal fun ByteArray.toSha256(): String {
  hasherDigest.update(this)
  val d = hasherDigest.digest()
  return d.toHex()
}

internal fun String.toSha256(): String = toBytes().toSha256()

/**
 * Joins the id from getId and the Wi-Fi MAC as "id_mac". When no WifiManager is available, wifiMac
 * stays null and toString() returns the text "null".
 */
internal fun Context.getDeviceId(): String {
  var wifiMac: String? = null
  val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
  if (wifiManager != null) {
    val id = applicationContext.getId()
    val wifiInfo = wifiManager.connectionInfo
    wifiMac = id + "_" + wifiInfo.macAddress
  }
  return wifiMac.toString()
}

internal fun Context.hqmSp(): SharedPreferences =
  applicationContext.getSharedPreferences("sw_sdk", Context.MODE_PRIVATE)

/**
 * Job state lives in a separate preferences file, so it is kept apart from the settings in hqmSp.
 */
@PublishedApi internal fun Context.hqmJobSp(): SharedPreferences =
  applicationContext.getSharedPreferences("SP_JOB_NAME", Context.MODE_PRIVATE)

internal var isTestDevice = false

var hasSomeSpace = true

/**
 * The bg and io helpers launch on GlobalScope, so the jobs are not cancelled with any caller's
 * lifecycle. The ui helper creates a fresh MainScope on each call.
 */
internal inline fun <T> bg(
    start: CoroutineStart = CoroutineStart.DEFAULT,
    noinline block: suspend CoroutineScope.() -> T
): Deferred<T> = GlobalScope.async(start = start, block = block)

internal inline fun <T> ui(noinline block: suspend CoroutineScope.() -> T): Deferred<T> =
  MainScope().async(block = block)

internal inline fun <T> io(context: CoroutineContext = Dispatchers.IO, noinline block: suspend CoroutineScope.() -> T): Deferred<T> =
  GlobalScope.async(context = context, block = block)

/**
 * Prevents overlapping runs per tag: add fails if the tag is already running, and then the call
 * only logs debugMessage. The finally block releases the tag even when the function throws.
 */
internal suspend fun guard(debugMessage: String, tag: String, function: suspend () -> Unit) {
  if (!guardStateSet.add(tag)) {
    debugMessage.debug(tag)
  } else {
    try {
      function.invoke()
    } finally {
      guardStateSet.remove(tag)
    }
  }
}

/**
 * A concurrent key set, so add and remove stay consistent when several coroutines guard at once.
 */
private val guardStateSet: MutableSet<String> = ConcurrentHashMap.newKeySet()

/**
 * 1024 × 1024 bytes.
 */
const val _1MB = 1048576L

@PublishedApi internal const val SIGNATURE = "Signature"
private const val SHA_TYPE = "HmacSHA1"

/**
 * Copies the request, adds a Signature header computed over this body's bytes with the key, and
 * sets the original method with this body.
 */
inline fun RequestBody.sign(original: Request, key: String) =
    original.newBuilder()
        .addHeader(SIGNATURE, getSignature(this, key))
        .method(original.method(), this)
        .build()

fun getSignature(body: String, key: String) =
    Base64.encodeToString(hmacSha1(body.toByteArray(), key), Base64.NO_WRAP)

fun getSignature(body: RequestBody, key: String) =
    Base64.encodeToString(hmacSha1(body.toByteArray(), key), Base64.NO_WRAP)

/**
 * SecretKeySpec takes the key's bytes, and the result is the raw 20-byte HMAC-SHA1; the
 * getSignature overloads Base64-encode it without line breaks.
 */
fun hmacSha1(value: ByteArray, key: String): ByteArray {
    val signingKey = SecretKeySpec(key.toByteArray(), SHA_TYPE)
    val mac = Mac.getInstance(SHA_TYPE)
    mac.init(signingKey)
    return mac.doFinal(value)
}

fun String.fromHex(): ByteArray {
    // An odd-length string gets a leading zero, so "abc" becomes "0abc" and decodes to 0x0a, 0xbc.
    // Any non-hex pair throws NumberFormatException from toInt(16).
    val h = if (length % 2 == 0) this else "0$this"
    return ByteArray(h.length / 2) {
        val i = it * 2
        h.substring(i, i + 2).toInt(16).toByte()
    }
}

internal var hqmPackageName = ""

/**
 * On a test device, the package id becomes a unique timestamped name; otherwise it is the real
 * packageName.
 */
internal fun Context.setPackageId(value: Boolean) {
    isTestDevice = value
    hqmPackageName = if (value) "packageName.that.should.never.exist.${System.currentTimeMillis()}" else packageName
}

/**
 * The lazy block reads hqmPackageName once on first access, so setPackageId must run before the
 * headers are first used.
 */
internal val hqmHeaders by lazy {
    mutableMapOf(
        "Authorization" to Credentials.basic("API_USERNAME", "API_PASSWORD"),
        "PackageId" to hqmPackageName,
        "HqmVersion" to "1.2.3-beta06"

    )
}

@RequiresApi(Build.VERSION_CODES.KITKAT)
internal suspend fun retryIO(
    times: Int = Int.MAX_VALUE,
    initialDelay: Long = 2000, // 2 seconds
    maxDelay: Long = 8000,    // 8 seconds
    factor: Double = 1.5,
    block: suspend (Int) -> Boolean
): Boolean {
    // The block returning true means keep retrying, and false stops at once with false. Delays
    // grow by factor and are capped: 2000, 3000, 4500, 6750, then 8000 ms.
    var currentDelay = initialDelay
    repeat(times - 1) { index ->
        if (!block(index)) return false
        withContext(coroutineContext) {
            delay(currentDelay)
        }
        // With the defaults, 6750 × 1.5 = 10125 exceeds maxDelay, so it is cut to 8000 and stays
        // there.
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
    }
    // Called once more after times − 1 attempts with the index times, and its result is returned.
    // With times = 1, only this call runs.
    return block(times) // last attempt
}

/**
 * @throws Throwable thrown by the last attempt of [block] when [catchFinalException] is false
 */
@RequiresApi(Build.VERSION_CODES.KITKAT)
internal suspend fun retryIOOnException(
    times: Int = Int.MAX_VALUE,
    initialDelay: Long = 2000, // 2 seconds
    maxDelay: Long = 8000,    // 8 seconds
    factor: Double = 1.5,
    onFailure: (e: Throwable) -> Unit = {},
    catchFinalException: Boolean = true,
    block: suspend (Int) -> Unit
) {
    // Returns after the first attempt that does not throw. Each failure is printed and passed to
    // onFailure before the backoff delay, which follows the same schedule as retryIO.
    var currentDelay = initialDelay
    repeat(times - 1) { index ->
        try {
            block(index)
            return
        } catch (e: Throwable) {
            e.printStackTrace()
            onFailure(e)
        }
        withContext(coroutineContext) {
            delay(currentDelay)
        }
        currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelay)
    }
    // onFailure is not called for the final attempt. Its exception is swallowed by runCatching, or
    // propagates to the caller when catchFinalException is false.
    if (catchFinalException) {
        runCatching {
            block(times) // last attempt
        }
    } else {
        block(times) // last attempt
    }
}

/**
 * KITKAT is the first level with StandardCharsets; older levels look up UTF-8 by name.
 */
internal fun String.toBytes() = toByteArray(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) StandardCharsets.UTF_8 else Charset.forName("UTF-8"))

private val HEX_CHARS = "0123456789abcdef".toCharArray()

internal fun ByteArray.toHex(): String {
    val result = StringBuffer()

    forEach {
        val octet = it.toInt()
        // Masking with 0xF0 and 0x0F discards the sign extension from toInt, so byte −1
        // (0xFFFFFFFF) yields indexes 15 and 15, written as "ff".
        val firstIndex = (octet and 0xF0).ushr(4)
        val secondIndex = octet and 0x0F
        result.append(HEX_CHARS[firstIndex])
        result.append(HEX_CHARS[secondIndex])
    }

    return result.toString()
}

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
internal fun Context.canReadStorage() =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

internal fun Context.hasPermissions(vararg permissions: String) =
        permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

/**
 * Returns true when every permission is already granted. Otherwise it starts the system request
 * and returns false, and the outcome arrives through the Activity's permission-result callback for
 * requestCode.
 */
internal fun Array<String>.requestPermission(
        ctx: Activity, requestCode: Int) =
        if (!isGranted(ctx)) {
            ActivityCompat.requestPermissions(ctx, this, requestCode)
            false
        } else {
            true
        }

internal fun Array<String>.isGranted(ctx: Context) =
        this.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }


/**
 * Writes the body into an okio buffer to get its bytes; on IOException it returns a single zero
 * byte, so the signature is computed over that.
 */
internal fun RequestBody.toByteArray(): ByteArray {
    return try {
        val okioBuffer = okio.Buffer()
        writeTo(okioBuffer)
        okioBuffer.readByteArray()
    } catch (e: IOException) {
        byteArrayOf(0)
    }
}

/**
 * Null values are skipped, while JSONObject.NULL is a real object and is kept.
 */
internal fun JSONObject.toHashMap(): Map<String, Any?> {
  val map = mutableMapOf<String, Any?>()
  keys().forEach {
    it?.let { k -> get(k)?.let { v -> map[k] = v } }
  }
  return map
}

internal fun Bundle.toHashMap(): Map<String, Any> {
  val data = mutableMapOf<String, Any>()
  keySet().forEach {
    it?.let { k -> get(k)?.let { v -> data[k] = v } }
  }
  return data
}

/**
 * Later pairs overwrite earlier ones with the same key.
 */
internal fun Array<out Pair<String, Any?>>.toHashMap(): Map<String, Any?> {
  val map = mutableMapOf<String, Any?>()
  forEach {
    map[it.first] = it.second
  }
  return map
}
/**
 * The Build fields are joined with no separators between them.
 */
fun getDeviceData() = "${Build.MANUFACTURER}${Build.DEVICE}${Build.BRAND}${Build.FINGERPRINT}${Build.HARDWARE}${Build.ID}${Build.BOARD}${Build.MODEL}${Build.PRODUCT}${Build.TAGS}${Build.HOST}${Build.USER}${Build.TYPE}${Build.VERSION.SDK_INT}"
/**
 * True only while more than 8 MB (8388608 bytes) is free in the data directory. Before API 18,
 * free space is computed as availableBlocks × blockSize, widened to Long to avoid overflow.
 */
internal fun hasSomeSpace(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        _1MB * 8 < StatFs(Environment.getDataDirectory().absolutePath).availableBytes
    else
        _1MB * 8 < StatFs(Environment.getDataDirectory().absolutePath).let { it.availableBlocks.toLong() * it.blockSize }
