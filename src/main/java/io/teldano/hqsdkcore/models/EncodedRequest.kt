/*
 * Wraps an encoded body string with a uuid; scheme_version defaults to BuildConfig.SCHEME_VERSION,
 * so callers usually omit it.
 */
package io.teldano.hqsdkcore.models

import com.google.gson.annotations.SerializedName
import io.teldano.hqsdkcore.BuildConfig

data class EncodedRequest(
    @SerializedName("body")
    val body: String,

    @SerializedName("scheme_version")
    val scheme_version: Int = BuildConfig.SCHEME_VERSION,

    @SerializedName("uuid")
    val uuid: String
)
