/*
 * Describes one customer booking with a barber for a service, including its date, minute range,
 * status and optional sale.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Serialization skips the Transient sale, so decoding leaves it null while saleId is kept.
 */
@Serializable
data class Appointment(
    val id: String,
    val createdAt: String,
    val updatedAt: String,
    val customerId: String,
    val barberId: String,
    val serviceId: String,
    val appointmentCode: String,
    val status: AppointmentStatus,
    val appointmentDate: String,
    val startMinutes: Int,
    val endMinutes: Int,
    val saleId: String? = null,
    @Transient
    val sale: AppointmentSaleSummary? = null,
)
