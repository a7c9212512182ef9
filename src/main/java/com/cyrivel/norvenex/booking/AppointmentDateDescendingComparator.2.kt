package com.cyrivel.norvenex.booking

internal class AppointmentDateDescendingComparator<T> : Comparator<Appointment> {
    /**
     * Arguments are swapped so later appointment dates sort first.
     */
    override fun compare(a: Appointment, b: Appointment): Int = compareValues(b.appointmentDate, a.appointmentDate)
}
