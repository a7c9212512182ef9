/*
 * Seven serializable appointment states, encoded by constant name, so renaming one changes
 * serialized output.
 */
package com.cyrivel.norvenex.booking

import kotlinx.serialization.Serializable

@Serializable
enum class AppointmentStatus {
    PENDING,
    CANCELLED,
    SCHEDULED,
    CONFIRMED,
    NOSHOW,
    COMPLETED,
    REJECTED
}
