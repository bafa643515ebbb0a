/*
 * Holds an optional map from string keys to double values; null when absent.
 */
package io.teldano.hqsdkcore.models

data class AgePrediction(
    val age: Map<String, Double>? = null
)
