package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * Data class to represent a schedulable salon service.
 */
@Serializable
data class Service(
    val id: String,
    val name: String,
    val price: Double,
    val durationMinutes: Int,
    val description: String = "",
    val isAvailable: Boolean = true,
    val cancellationFee: Double? = null
)
