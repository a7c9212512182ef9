/*
 * Unit tests for two helpers, formatAppointmentDate and groupAppointmentsBySale, checked on fixed
 * inputs with no UI or backend.
 */
package com.cyrivel.norvenex.booking

import org.junit.Assert.assertEquals
import org.junit.Test

class HomeRulesTest {
    @Test
    fun formatAppointmentDateReadsDatesAndManilaTimestamps() {
        // Timestamps are shifted to Manila time, UTC+8, before formatting: 16:30Z lands on the
        // next day, a zone-less 20:00 is read as UTC and rolls into the next year, and unparsable
        // or empty text comes back unchanged.
        assertEquals(
            listOf("May 17, 2026", "May 17, 2026", "May 17, 2026", "Jan 1, 2027", "not a date", ""),
            listOf("2026-05-17", "2026-05-17T00:00:00.000Z", "2026-05-16T16:30:00Z", "2026-12-31 20:00:00", "not a date", "")
                .map { formatAppointmentDate(it) }
        )
    }

    @Test
    fun groupAppointmentsBySaleKeepsABookingTogether() {
        fun appt(id: String, saleId: String?, summaryId: String? = null) = Appointment(
            id, "", "", "cust", "barber", "svc", "APT-$id", AppointmentStatus.SCHEDULED, "2026-05-17", 600, 630,
            saleId, summaryId?.let { AppointmentSaleSummary(it, "S-$it") }
        )
        // Appointments group by saleId, or by the summary's id when saleId is null, in first-seen
        // order: 5 joins 3 through summary s2, while 2 and 6, having neither, each stand alone.
        val groups = groupAppointmentsBySale(
            listOf(appt("1", "s1"), appt("2", null), appt("3", "s2"), appt("4", "s1"), appt("5", null, "s2"), appt("6", null))
        )
        assertEquals(listOf(listOf("1", "4"), listOf("2"), listOf("3", "5"), listOf("6")), groups.map { g -> g.map { it.id } })
    }
}
