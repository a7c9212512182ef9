/*
 * Serializable data row pairing a type label with customer count and revenue.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class WalkInVsApptEntry(
    val type: String,
    val customers: Int,
    val revenue: Double
)
