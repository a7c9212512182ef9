/*
 * Immutable record linking an image URL to an appointment id, serializable with
 * kotlinx.serialization.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class AfterServicePhoto(
    val id: String,
    val appointmentId: String,
    val imageUrl: String,
    val createdAt: String
)
