package io.teldano.hqsdkcore.models

import com.google.gson.annotations.Expose

data class SWEvent(
    val key: String,
    val data: String,
    @Expose(deserialize = false, serialize = false)
    val size: Int = 0,
    val innerId: Long = 0
)
