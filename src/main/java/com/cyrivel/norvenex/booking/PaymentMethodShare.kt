/*
 * Serializable record pairing a payment method name with its Double percentage.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodShare(
    val method: String,
    val percentage: Double
)
