/*
 * Carries a review change as a serializable integer rating plus a comment that may be null.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class ReviewUpdate(
    val rating: Int,
    val comment: String?,
)
