package io.teldano.hqsdkcore.models

import com.google.gson.annotations.SerializedName

/**
 * The registration request: the device's uuid and the package id of the app.
 */
data class ApiKey(
    @SerializedName("uuid")
    val uuid: String,

    @SerializedName("package_id")
    val packageId: String
)
