/*
 * Holds one loyalty card activity record as an immutable value; id, customerName, message and
 * createdAt are required.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * The five nullable fields default to null, so serialized input may leave them out.
 */
@Serializable
data class LoyaltyCardActivity(
    val id: String,
    val customerName: String,
    val message: String,
    val createdAt: String,
    val customerId: String? = null,
    val serviceId: String? = null,
    val saleId: String? = null,
    val appointmentId: String? = null,
    val stickerNumber: Int? = null,
)
