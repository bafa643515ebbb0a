/*
 * Server reply that Gson fills with a uuid and a data_insertions list on top of ApiResponse's
 * fields. Each stays null when absent.
 */
package io.teldano.hq_core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

class SiloResponse extends ApiResponse {
    @SerializedName("uuid")
    String uuid = null;
    @SerializedName("data_insertions")
    List<DataInsertions> data_insertions = null;
}
