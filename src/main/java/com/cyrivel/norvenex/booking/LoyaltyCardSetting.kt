/*
 * Serializable loyalty card configuration that defaults to one sticker per transaction and reward
 * texts for five and ten stickers.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class LoyaltyCardSetting(
    val id: String,
    val stickersPerTransaction: Int = 1,
    val fiveStickerReward: String = "50% Off",
    val tenStickerReward: String = "100% Off",
    val createdAt: String,
    val updatedAt: String
)
