/*
 * Serializable record linking a barber ID to a date string, with an optional reason that may be
 * omitted.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class BarberAbsent(
    val id: String = "",
    val barberId: String,
    val date: String,
    val reason: String? = null,
    val createdAt: String = ""
)
