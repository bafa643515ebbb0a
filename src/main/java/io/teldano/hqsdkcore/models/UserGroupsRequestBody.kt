/*
 * Request body holding only a uuid, serialized under the key uuid.
 */
package io.teldano.hqsdkcore.models

import com.google.gson.annotations.SerializedName

data class UserGroupsRequestBody(@SerializedName("uuid") val uuid: String)
