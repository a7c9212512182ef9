/*
 * Serializable row holding a rank, a name, a visit count and a revenue amount.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class TopCustomerEntry(
    val rank: Int,
    val name: String,
    val visits: Int,
    val revenue: Double
)
