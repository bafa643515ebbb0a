/*
 * Gson writes target as "target", alongside the timestamp held by the Utc superclass.
 */
package io.teldano.hq_core;

import com.google.gson.annotations.SerializedName;

class Trigger extends Utc {
    @SerializedName("target")
    private String target;

    Trigger(String target, long timestamp) {
        super(timestamp);
        this.target = target;
    }
}
