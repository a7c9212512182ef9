/*
 * Serializable customer record; customerCode and userId default to null, so decoded input may omit
 * them.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class Customer(
    val id: String,
    val firstName: String,
    val lastName: String,
    val loyaltyPoints: Int,
    val mobileNumber: String,
    val customerCode: String? = null,
    val userId: String? = null
)
