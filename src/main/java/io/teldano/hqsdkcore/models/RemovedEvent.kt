/*
 * Carries a name serialized under the JSON key "name" and extends WithUtc.
 */
package io.teldano.hqsdkcore.models

import com.google.gson.annotations.SerializedName

data class RemovedEvent(
    @SerializedName("name")
    val name: String = ""
): WithUtc()
