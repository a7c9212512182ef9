/*
 * Serializable review payload; appointmentId and saleId default to null, so either may be omitted.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class NewReviewRequest(
    val appointmentId: String? = null,
    val saleId: String? = null,
    val rating: Int,
    val comment: String,
    val isAnonymous: Boolean
)
