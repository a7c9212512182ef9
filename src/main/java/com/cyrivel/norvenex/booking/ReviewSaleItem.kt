/*
 * Serializable line of a sale that wraps one optional service.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * The null default lets decoding succeed when the service is missing.
 */
@Serializable
data class ReviewSaleItem(
    val service: ServiceInfo? = null
)
