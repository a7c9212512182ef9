/*
 * Serializable data class holding two strings, A and B, compared field by field.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class StaffServiceJunction(
    val A: String,
    val B: String
)
