/*
 * Loyalty card record linking a customer to a star count, status and reward flag, serializable
 * with kotlinx.serialization.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * Only id, customerId and the two timestamp strings are required; stars default to 0, status to
 * ACTIVE.
 */
@Serializable
data class LoyaltyCard(
    val id: String,
    val stars: Int = 0,
    val status: LoyaltyStatus = LoyaltyStatus.ACTIVE,
    val createdAt: String,
    val updatedAt: String,
    val customerId: String,
    val fiveRewardRedeemed: Boolean = false
)
