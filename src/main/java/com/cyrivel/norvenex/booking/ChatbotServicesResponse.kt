/*
 * Serializable reply carrying an ok flag and services; omitted services, responseText and error
 * default to an empty list, empty string and null.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class ChatbotServicesResponse(
    val ok: Boolean,
    val services: List<ChatbotServiceItem> = emptyList(),
    val responseText: String = "",
    val error: String? = null,
)
