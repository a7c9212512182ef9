/*
 * Serializable review record holding a rating, an optional comment, optional appointment and sale
 * links, and visibility flags.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults may be absent from the input and take those defaults.
 */
@Serializable
data class ReviewInsert(
    val id: String,
    val service: String,
    val rating: Int,
    val comment: String? = null,
    val createdAt: String,
    val updatedAt: String,
    val userId: String,
    val appointmentId: String? = null,
    val saleId: String? = null,
    val isAnonymous: Boolean = false,
    val isVisible: Boolean = false,
    val status: String
)
