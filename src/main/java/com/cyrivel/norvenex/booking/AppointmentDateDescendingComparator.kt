package com.cyrivel.norvenex.booking

import java.util.Comparator
import kotlin.comparisons.compareValues

class AppointmentDateDescendingComparator : Comparator<Appointment> {
    override fun compare(a: Appointment, b: Appointment): Int {
        // Swapping b and a puts newest first.
        return compareValues(b.appointmentDate, a.appointmentDate)
    }
}
