package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A line item within a sale, representing a specific service purchased.
 */
@Serializable
data class SaleItem(
    val id: String,
    val saleId: String, // Links to the parent Sale
    val serviceId: String, // Links to the Service that was sold
    @Transient val serviceName: String? = null, // Not serialized
    val quantity: Int = 1,
    val price: Double,
    val subtotal: Double
)
