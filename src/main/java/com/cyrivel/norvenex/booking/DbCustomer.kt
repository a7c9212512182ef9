/*
 * Carries one customer record, including loyalty points and timestamps kept as strings.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * Lets kotlinx.serialization encode and decode this record.
 */
@Serializable
data class DbCustomer(
    val id: String,
    val userId: String,
    val firstName: String,
    val lastName: String,
    val loyaltyPoints: Int,
    val mobileNumber: String,
    val customerCode: String,
    val createdAt: String,
    val updatedAt: String
)
