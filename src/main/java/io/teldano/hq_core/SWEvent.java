/*
 * One stored event row: a grouping key, its data string, a byte size and a row id. SiloDao_Impl
 * builds it with the four-argument constructor when it reads rows.
 */
package io.teldano.hq_core;

import com.google.gson.annotations.Expose;

class SWEvent {
    String key;
    String data;
    @Expose(deserialize = false, serialize = false)
    int size = 0;
    /**
     * Left at 0 on new events, which the insert stores as NULL.
     */
    long innerId = 0;

    SWEvent(String key, String data) {
        this.key = key;
        this.data = data;
    }

    SWEvent(String key, String data, int size, long innerId) {
        this.key = key;
        this.data = data;
        this.size = size;
        this.innerId = innerId;
    }
}
