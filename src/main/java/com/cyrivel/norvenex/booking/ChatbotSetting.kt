/*
 * Holds one chatbot setting as a serializable record; only key, label and response must be
 * supplied.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Options stays raw JsonElement, so any JSON shape decodes; null defaults let those fields be
 * absent.
 */
@Serializable
data class ChatbotSetting(
    val idx: Int? = null,
    val id: String? = null,
    val key: String,
    val label: String,
    val response: String,
    val options: JsonElement? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
