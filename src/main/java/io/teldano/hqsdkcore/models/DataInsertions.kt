/*
 * Carries an optional event name with optional counts of inserted and rejected items.
 */
package io.teldano.hqsdkcore.models

data class DataInsertions(
    val event: String? = null,
    val rejected: Int? = null,
    val inserted: Int? = null
)
