/*
 * Serializable record of a barber's start and end times for one day of the week; isDayOff defaults
 * to false unless set.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
data class BarberSchedule(
    val id: String,
    val barberId: String,
    val dayOfWeek: Int,
    val startTime: Int,
    val endTime: Int,
    val isDayOff: Boolean = false,
    val createdAt: String,
    val updatedAt: String
)
