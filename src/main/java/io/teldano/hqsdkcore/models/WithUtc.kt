/*
 * Base class adding a utc field that defaults to construction time in milliseconds.
 */
package io.teldano.hqsdkcore.models

import com.google.gson.annotations.SerializedName

open class WithUtc (
        @SerializedName("utc")
        val utc: Long = System.currentTimeMillis()
)
