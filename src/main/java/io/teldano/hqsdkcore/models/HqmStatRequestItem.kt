/*
 * Pairs one name with its integer client_count, as an entry of HqmStatRequest.events.
 */
package io.teldano.hqsdkcore.models

data class HqmStatRequestItem(
    val name: String,
    val client_count: Int
)
