/*
 * One booked slot in the cart; its appointmentCode identifies it for replacement and removal.
 */
package com.cyrivel.norvenex.booking

data class CartItem(
    val barber: Barber,
    val service: Service,
    val date: String,
    val timeSlot: TimeSlot,
    val appointmentCode: String
)
