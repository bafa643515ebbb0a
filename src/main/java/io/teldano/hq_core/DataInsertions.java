/*
 * Gson-mapped per-event count of records the server inserted and rejected, each 0 when absent.
 */
package io.teldano.hq_core;

import com.google.gson.annotations.SerializedName;

class DataInsertions {

    @SerializedName("event")
    String event = null;

    @SerializedName("rejected")
    int rejected = 0;

    @SerializedName("inserted")
    int inserted = 0;

}
