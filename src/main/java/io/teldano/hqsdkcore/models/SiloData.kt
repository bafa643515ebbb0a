/*
 * Holds a payload of keyed string lists plus version and uuid identifiers, and turns it into an
 * encrypted upload string. encode builds the JSON by hand instead of through the Gson annotations,
 * encrypts the UTF bytes with a caller-supplied Cipher, and Base64-encodes the result without line
 * wraps. encode returns null and reports through error when the cipher is missing or any step
 * throws.
 */
package io.teldano.hqsdkcore.models

import android.util.Base64

import com.google.gson.annotations.SerializedName

import io.teldano.hqsdkcore.BuildConfig
import io.teldano.hqsdkcore.utils.error

import java.nio.charset.Charset

import javax.crypto.Cipher

data class SiloData (
        @SerializedName("version")
        val version: String = "1.2.3-beta06",

        @SerializedName("scheme_version")
        val scheme_version: Int = BuildConfig.SCHEME_VERSION,

        @SerializedName("uuid")
        val uuid: String,

        @SerializedName("c_uuid")
        val c_uuid: String? = null,

        @SerializedName("data")
        val data: Map<String, List<String>> = mapOf()
): WithUtc() {

        // List values are written into the JSON arrays as they are, without quoting.
        private fun getJsonFromMap(data: Map<String, List<String>>) : String {
                val stringBuilder = StringBuilder()
                stringBuilder.append("{")
                // Each key opens an array, for example {"a":["x","y"]} becomes {"a":[x,y]}. The
                // comma after the last element is trimmed, and an empty list gives [].
                data.forEach {
                        stringBuilder.append("\"${it.key}\":[")
                        it.value.forEach { value ->
                                stringBuilder.append("$value,")
                        }
                        if (stringBuilder.endsWith(",")) stringBuilder.deleteCharAt(stringBuilder.length - 1)
                        stringBuilder.append("],")
                }
                // Drops the comma after the last key, so an empty map yields {}.
                if (stringBuilder.endsWith(",")) stringBuilder.deleteCharAt(stringBuilder.length - 1)
                stringBuilder.append("}")
                return stringBuilder.toString()
        }

        fun encode(cipher: Cipher?): String? {
                var encoded: String? = null
                try {
                        if (cipher == null) {
                        error("SiloData encode: cipher is null", "SiloData")
                        } else {
                                // scheme_version is written as a quoted string. utc is a fresh
                                // timestamp taken at encode time, not the inherited utc field.
                                val str = "{" +
                                        "\"version\":\"$version\"," +
                                        "\"scheme_version\":\"$scheme_version\"," +
                                        "\"uuid\":\"$uuid\"," +
                                        (if (c_uuid != null) "\"c_uuid\":\"${c_uuid}\"," else "") +
                                        "\"utc\":\"${System.currentTimeMillis()}\"," +
                                        "\"data\":${getJsonFromMap(data)}" +
                                        "}"
                                // Cipher objects hold internal state, so locking on the shared
                                // instance keeps concurrent encode calls from interleaving
                                // doFinal.
                                encoded = synchronized(cipher) {
                                        Base64.encodeToString(cipher.doFinal(str.
                                        toByteArray(Charset.defaultCharset())), Base64.NO_WRAP) }
                        }
                } catch (exc: java.lang.Exception) {
                        exc.printStackTrace()
                        error("SiloData encode: " + exc.localizedMessage, "SiloData")
                }
                // Still null here if the cipher was null or an exception was caught.
                return encoded
        }
}
