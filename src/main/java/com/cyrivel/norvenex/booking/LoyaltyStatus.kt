/*
 * Serializable two-state loyalty status: ACTIVE or INACTIVE.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
enum class LoyaltyStatus {
    ACTIVE,
    INACTIVE
}
