/*
 * Stand-in for the HQM API server (https://sdk-api.vendor.example/), which can't be had here. A
 * small working replacement on 127.0.0.1, built on the JDK's HttpServer: it checks the SDK's
 * signatures, issues secrets, decrypts and records the uploads, answers the user groups from a
 * segments file, and keeps what was posted to the Slack path. The tests and the start example
 * point the SDK at it through the system property io.teldano.hqsdkcore.apiUrl.
 */
package hqmserver

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * @param apiKey the key the app's registrations are signed with
 * @param segmentsFile JSON: event key -> {"segment_id": …, "segment_name": …}
 * @param maxSiloBodyBytes a silo request body larger than this gets 413
 */
class HqmApiStandIn(
    private val apiKey: String,
    segmentsFile: File? = null,
    private val maxSiloBodyBytes: Int = 1024 * 1024
) : AutoCloseable {

    private val gson = Gson()
    private val random = SecureRandom()
    private val secrets = ConcurrentHashMap<String, String>()
    private val segments: Map<String, JsonObject> = segmentsFile?.let { file ->
        JsonParser.parseString(file.readText()).asJsonObject.entrySet().associate { it.key to it.value.asJsonObject }
    } ?: emptyMap()

    /** Every event received, per event key, as the JSON the SDK sent. */
    val events = ConcurrentHashMap<String, MutableList<JsonElement>>()
    private val eventKeysOfUuid = ConcurrentHashMap<String, MutableSet<String>>()

    /** What was posted to the Slack path. */
    val slackTexts: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    /** How many requests reached each path. */
    val requests = ConcurrentHashMap<String, Int>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            exchange.use {
                val path = it.requestURI.path
                requests.merge(path, 1, Int::plus)
                val body = it.requestBody.readBytes()
                val (code, answer) = when (path) {
                    "/sdk/register" -> register(it, body)
                    "/sdk/silo" -> silo(it, body)
                    "/sdk/user_groups" -> userGroups(it, body)
                    "/services/SLACK_WEBHOOK_PATH" -> slack(body)
                    else -> 404 to fail("not found")
                }
                val bytes = answer.toByteArray()
                it.responseHeaders.add("Content-Type", "application/json")
                it.sendResponseHeaders(code, bytes.size.toLong())
                it.responseBody.write(bytes)
            }
        }
        start()
    }

    /** The base URL to point the SDK at. */
    val url = "http://127.0.0.1:${server.address.port}/"

    /** The secret the uuid holds now, or null. */
    fun secretOf(uuid: String): String? = secrets[uuid]

    /** Forgets the uuid's secret, as the server does when a secret expires. */
    fun dropSecret(uuid: String) {
        secrets.remove(uuid)
    }

    override fun close() = server.stop(0)

    private fun fail(vararg errors: String) = gson.toJson(mapOf("status" to "fail", "errors" to errors.toList()))

    private fun signatureMatches(exchange: HttpExchange, body: ByteArray, key: String?): Boolean {
        val signature = exchange.requestHeaders.getFirst("Signature") ?: return false
        if (key.isNullOrEmpty()) return false
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
        val expected = Base64.getEncoder().encodeToString(mac.doFinal(body))
        return MessageDigest.isEqual(expected.toByteArray(), signature.toByteArray())
    }

    private fun json(body: ByteArray) = JsonParser.parseString(String(body)).asJsonObject

    private fun register(exchange: HttpExchange, body: ByteArray): Pair<Int, String> {
        if (!signatureMatches(exchange, body, apiKey)) return 403 to fail(INVALID_SIGNATURE)
        val uuid = json(body).get("uuid")?.asString ?: return 400 to fail("uuid is missing")
        val secret = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        secrets[uuid] = secret
        return 200 to gson.toJson(mapOf("status" to "ok", "secret" to secret))
    }

    private fun silo(exchange: HttpExchange, body: ByteArray): Pair<Int, String> {
        if (body.size > maxSiloBodyBytes) return 413 to fail("request entity too large")
        val request = json(body)
        val uuid = request.get("uuid")?.asString ?: return 400 to fail("uuid is missing")
        val secret = secrets[uuid]
        if (!signatureMatches(exchange, body, secret)) return 403 to fail(INVALID_SIGNATURE)
        val payload = try {
            JsonParser.parseString(decrypt(request.get("body").asString, secret!!)).asJsonObject
        } catch (e: Exception) {
            return 400 to fail("cannot read body: ${e.message}")
        }
        val data = payload.getAsJsonObject("data")
        if (data.keySet().any { it.isEmpty() }) return 422 to fail("event key must not be empty")
        val insertions = data.entrySet().map { (key, values) ->
            events.computeIfAbsent(key) { java.util.Collections.synchronizedList(mutableListOf()) }.addAll(values.asJsonArray)
            eventKeysOfUuid.computeIfAbsent(uuid) { ConcurrentHashMap.newKeySet() }.add(key)
            mapOf("event" to key, "inserted" to values.asJsonArray.size(), "rejected" to 0)
        }
        return 200 to gson.toJson(mapOf("status" to "ok", "uuid" to uuid, "data_insertions" to insertions))
    }

    private fun decrypt(base64: String, secret: String): String {
        val key = secret.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val cipher = Cipher.getInstance("AES/CBC/ISO10126Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key))
        return String(cipher.doFinal(Base64.getDecoder().decode(base64)))
    }

    private fun userGroups(exchange: HttpExchange, body: ByteArray): Pair<Int, String> {
        val uuid = json(body).get("uuid")?.asString ?: return 400 to fail("uuid is missing")
        if (!signatureMatches(exchange, body, secrets[uuid])) return 403 to fail(INVALID_SIGNATURE)
        val groups = eventKeysOfUuid[uuid].orEmpty().mapNotNull { segments[it] }.distinct()
        return 200 to gson.toJson(groups)
    }

    private fun slack(body: ByteArray): Pair<Int, String> {
        json(body).get("text")?.asString?.let(slackTexts::add)
        return 200 to "ok"
    }

    private companion object {
        const val INVALID_SIGNATURE = "access denied: invalid signature"
    }
}
