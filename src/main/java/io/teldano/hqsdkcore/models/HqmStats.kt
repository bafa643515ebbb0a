/*
 * Holds an optional event name and an optional list of HqmStatsItem history entries.
 */
package io.teldano.hqsdkcore.models

data class HqmStats(
    val event: String? = null,
    val history: List<HqmStatsItem>? = null
)
