/*
 * Pairs a segment_id with its segment_name, both declared as non-null strings.
 */
package io.teldano.hqsdkcore.models

data class GroupResponse(
    val segment_id: String,
    val segment_name: String,
)
