package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

// Compact representation of the review author
@Serializable
data class ReviewAuthor(
    val firstName: String,
    val lastName: String,
    val email: String? = null
)
