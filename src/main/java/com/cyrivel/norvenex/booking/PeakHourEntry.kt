/*
 * Serializable record pairing a String hour label with an Int customer count.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class PeakHourEntry(
    val hour: String,
    val customers: Int
)
