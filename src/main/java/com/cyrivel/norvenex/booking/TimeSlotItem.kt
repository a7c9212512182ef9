/*
 * Non-serializable slot entry holding display text, startMinutes and an availability flag.
 */
package com.cyrivel.norvenex.booking

data class TimeSlotItem(
    val text: String,
    val startMinutes: Int,
    val isAvailable: Boolean
)
