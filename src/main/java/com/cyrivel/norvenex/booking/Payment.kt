/*
 * Models one payment as an immutable value that kotlinx.serialization can encode and decode,
 * keeping amounts, status and optional method, reference and timestamp fields.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * The saleId field is nullable but has no default, so decoded input must still include it. Fields
 * with defaults, such as discount or createdAt, may be missing and fall back to their defaults.
 */
@Serializable
data class Payment(
    val id: String,
    val saleId: String?,
    val amount: Double,
    val downPayment: Double,
    val discount: Double = 0.0,
    val method: String? = null,
    val status: String,
    val paymentCode: String? = null,
    val gcashRefNo: String? = null,
    val screenshotUrl: String? = null,
    val paymongoCheckoutSessionId: String? = null,
    val paymongoPaymentIntentId: String? = null,
    val paymongoPaymentId: String? = null,
    val createdAt: String = "",
    val updatedAt: String = ""
)
