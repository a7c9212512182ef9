/*
 * Serializable sale record pairing a barber with its sale code and items.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so decoding accepts input with any of these fields absent.
 */
@Serializable
data class ReviewSale(
    val id: String? = null,
    val barber: BarberInfo? = null,
    val saleCode: String? = null,
    val items: List<ReviewSaleItem>? = null
)
