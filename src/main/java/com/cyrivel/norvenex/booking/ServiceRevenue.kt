/*
 * Serializable record holding a service string, a Double revenue and an Int count.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class ServiceRevenue(
    val service: String,
    val revenue: Double,
    val count: Int
)
