/*
 * Bundles a uuid with a list of HqmStatRequestItem entries, each a name and count.
 */
package io.teldano.hqsdkcore.models

data class HqmStatRequest(
    val uuid: String,
    val events: List<HqmStatRequestItem>,
)
