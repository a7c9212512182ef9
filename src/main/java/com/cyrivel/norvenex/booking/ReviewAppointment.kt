package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

// Compact representation of the appointment linked to a review
@Serializable
data class ReviewAppointment(
    val id: String? = null,
    val appointmentCode: String? = null,
    val barber: BarberInfo? = null,
    val service: ServiceInfo? = null
)
