/*
 * Serializable slot pairing a dateTime string with an Int startMinutes value.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class TimeSlot(
    val dateTime: String,
    val startMinutes: Int
)
