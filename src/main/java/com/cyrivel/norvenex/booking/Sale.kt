/*
 * Serializable sale record holding customer, optional barber, amounts, timestamps and status
 * strings, with defaults for discount, cancel reason, source and both statuses.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * The class stores totalAmount as given and does not derive it from subtotal and discount.
 */
@Serializable
data class Sale(
    val id: String,
    val saleCode: String,
    val customerId: String,
    val barberId: String?,
    val subtotal: Double,
    val discount: Double = 0.0,
    val totalAmount: Double,
    val createdAt: String,
    val updatedAt: String,
    val cancelReason: String? = null,
    val source: String = "BOOKING",
    val status: String = "PENDING",
    val downPaymentStatus: String = "PENDING"
)
