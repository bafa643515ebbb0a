/*
 * Gson-mapped server reply whose fields stay null when missing from the JSON; register reads
 * secret from it.
 */
package io.teldano.hq_core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class ApiResponse {

    @SerializedName("status")
    String status = null;

    @SerializedName("message")
    String message = null;

    @SerializedName("secret")
    String secret = null;

    @SerializedName("errors")
    List<String> errors = null;

}
