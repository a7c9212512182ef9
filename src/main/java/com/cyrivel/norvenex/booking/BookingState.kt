/*
 * Immutable snapshot of the booking wizard: the chosen barber, service, date and slot, plus the
 * pending appointment code and sale id.
 */
package com.cyrivel.norvenex.booking

data class BookingState(
    val selectedBarber: Barber? = null,
    val selectedService: Service? = null,
    val selectedDate: String? = null,
    val selectedTimeSlot: TimeSlot? = null,
    val pendingAppointmentCode: String? = null,
    val pendingSaleId: String? = null
) {
    /**
     * pendingSaleId is not needed; the other five fields must all be set.
     */
    val isComplete: Boolean
        get() = selectedBarber != null && selectedService != null && selectedDate != null && selectedTimeSlot != null && pendingAppointmentCode != null
}
