/*
 * Carries one period's sales figures, appointment and transaction counts, and per-category
 * breakdown lists as a single value that kotlinx.serialization can encode and decode.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

/**
 * Each list's element type must itself be serializable for the generated serializer to compile.
 */
@Serializable data class DashboardMetrics(
    val period: String,
    val todaySales: Double,
    val scheduledAppointments: Int,
    val completedAppointments: Int,
    val cancellationsAppointments: Int,
    val cancellationsTotal: Int,
    val completedTransactions: Int,
    val noShows: Int,
    val revenueByService: List<ServiceRevenue>,
    val revenueByBarber: List<BarberRevenue>,
    val paymentMethods: List<PaymentMethodShare>,
    val walkInVsAppointments: List<WalkInVsApptEntry>,
    val peakHours: List<PeakHourEntry>,
    val visitFrequency: List<VisitFrequencyEntry>,
    val topCustomers: List<TopCustomerEntry>
)
