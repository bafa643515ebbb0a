/*
 * Gson serializes this as body, scheme_version and uuid; sendToSilo fills it with the encrypted
 * payload, the build's scheme version and the device uuid.
 */
package io.teldano.hq_core;

import com.google.gson.annotations.SerializedName;

/**
 * Encoded Body wrapper
 */
class EncodedRequest {

    /**
     * Encoded Body
     */
    @SerializedName("body")
    private String body;

    /**
     * Request scheme version
     */
    @SerializedName("scheme_version")
    private int scheme_version;

    @SerializedName("uuid")
    private String uuid;

    public EncodedRequest(String body, int scheme_version, String uuid) {
        this.body = body;
        this.scheme_version = scheme_version;
        this.uuid = uuid;
    }

}
