/*
 * Wraps a single nullable uuid, serialized under the JSON key uuid.
 */
package io.teldano.hqsdkcore.models

import com.google.gson.annotations.SerializedName

data class WithUuid(
        @SerializedName("uuid")
val uuid: String?= ""
)
