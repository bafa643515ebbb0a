/*
 * Request body that Gson writes as an object with a single "uuid" field.
 */
package io.teldano.hq_core;

import com.google.gson.annotations.SerializedName;

class UserGroupsRequestBody {
    @SerializedName("uuid")
    private String uuid;

    UserGroupsRequestBody(String uuid) {
        this.uuid = uuid;
    }
}
