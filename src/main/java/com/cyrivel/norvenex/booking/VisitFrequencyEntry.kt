/*
 * Serializable row pairing a frequency label with a customer count and a percentage.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class VisitFrequencyEntry(
    val frequency: String,
    val customers: Int,
    val percentage: Double
)
