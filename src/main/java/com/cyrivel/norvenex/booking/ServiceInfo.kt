/*
 * Holds a single name string, serializable with kotlinx.serialization and compared by value.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class ServiceInfo(
    val name: String
)
