package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.postgrest.from

class BookingViewModel {

    suspend fun updateBarberBlockedDates(
        blockedDates: Set<String>,
        barberId: String
    ) {
        // Errors are only printed, never rethrown.
        try {
            // Replaces rather than merges: all of this barber's absence rows are deleted first, so
            // an empty set clears them.
            supabase.from("BarberAbsent").delete {
                filter {
                    eq("barberId", barberId)
                }
            }
            // Each insert is separate; a failure partway keeps the delete and earlier inserts and
            // skips the rest.
            blockedDates.forEach { date ->
                val formattedDate = "$date 00:00:00"
                // Random 24-character id over [a-z0-9], prefixed with "c"
                val lowercaseCharset = ('a'..'z') + ('0'..'9')
                val randomId = "c" + (1..24).map { lowercaseCharset.random() }.joinToString("")
                val newAbsenceRecord = BarberAbsent(
                    id = randomId,
                    barberId = barberId,
                    absenceDate = formattedDate,
                    absenceReason = "Day Off",
                    createdAt = formatCurrentDateTimeForWeb()
                )
                supabase.from("BarberAbsent")
                    .insert(newAbsenceRecord)
            }
            fetchBarberBlockedDates()
        } catch (e: Exception) {
            e.printStackTrace()
            println("Error updating barber absences: ${e.message}")
        }
    }
}
