/*
 * Serializable record pairing a name with a revenue total and a count of services.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class BarberRevenue(
    val name: String,
    val revenue: Double,
    val services: Int
)
