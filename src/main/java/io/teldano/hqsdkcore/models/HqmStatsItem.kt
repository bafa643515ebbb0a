/*
 * Holds an optional request_id_seq with its optional server_count; both default to null.
 */
package io.teldano.hqsdkcore.models

data class HqmStatsItem(
    val request_id_seq: Int? = null,
    val server_count: Int? = null
)
