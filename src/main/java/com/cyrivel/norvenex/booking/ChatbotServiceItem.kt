/*
 * Serializable record of one service; name, id, price and priceLabel are required, while
 * description and duration default to null when absent.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class ChatbotServiceItem(
    val id: String,
    val name: String,
    val description: String? = null,
    val durationMinutes: Int? = null,
    val price: Double,
    val priceLabel: String,
)
