/*
 * Model pairing a Long time with the inherited utc timestamp.
 */
package io.teldano.hqsdkcore.models

import com.google.gson.annotations.SerializedName

data class Time(
        @SerializedName("time")
        val time: Long
) : WithUtc()
