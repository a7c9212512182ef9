/*
 * A user record of identity, name and role, serializable with kotlinx.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * Decoding input that has no isActive yields true.
 */
@Serializable
data class DbUser(
    val id: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val role: Role,
    val isActive: Boolean = true,
)
