/*
 * Response model with optional data insertions and uuid, extending ApiResponse.
 */
package io.teldano.hqsdkcore.models

data class SiloResponse (val data_insertions: List<DataInsertions>? = null, val uuid: String? = null) : ApiResponse()
