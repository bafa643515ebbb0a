package io.teldano.hqsdkcore.models

// 'open' is used to allow subclasses to inherit from this class.
open class ApiResponse(
    val status: String? = null,
    val message: String? = null,
    val secret: String? = null,
    val errors: List<String>? = null
)
