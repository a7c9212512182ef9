/*
 * Holds one review of a service as a serializable record: a rating, an optional comment, the
 * author and an optional appointment or sale it links to, and visibility flags.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * If the decoded input omits updatedAt, it takes createdAt's value, and isVisible and isAnonymous
 * are false unless the input sets them.
 */
@Serializable
data class Review(
    val id: String,
    val service: String,
    val rating: Int,
    val comment: String? = null,
    val createdAt: String,
    val updatedAt: String = createdAt,
    val userId: String,
    val appointmentId: String? = null,
    val saleId: String? = null,
    val isAnonymous: Boolean = false,
    val isVisible: Boolean = false,
    val status: String,
    val user: ReviewAuthor? = null,
    val appointment: ReviewAppointment? = null,
    val sale: ReviewSale? = null
)
