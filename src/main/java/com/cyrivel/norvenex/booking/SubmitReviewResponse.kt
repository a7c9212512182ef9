/*
 * Serializable review-submission result holding an optional Review and error text, each null when
 * absent from the payload.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class SubmitReviewResponse(val review: Review? = null, val error: String? = null)
