package com.cyrivel.norvenex.booking

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Instant

fun parseAppointmentLocalDate(dateStr: String): LocalDate {
    return try {
        // Only a bare ten-character date parses directly; anything longer is treated as a
        // timestamp.
        if (dateStr.length == 10 && !dateStr.contains("T")) {
            LocalDate.parse(dateStr)
        } else {
            var cleanStr = dateStr.replace(" ", "T")
            // Timestamps without a zone are treated as UTC
            if (!cleanStr.contains("Z") && !cleanStr.contains("+") && cleanStr.length > 10) {
                cleanStr += "Z"
            }
            // Manila is UTC+8, so 20:00 UTC falls on the next calendar day.
            Instant.parse(cleanStr).toLocalDateTime(TimeZone.of("Asia/Manila")).date
        }
    } catch (e: Exception) {
        println("⚠️ WARNING [parseAppointmentLocalDate]: Instant.parse failed for raw string '$dateStr'. Falling back to safeParseLocalDate. Error: ${e.message}")
        safeParseLocalDate(dateStr)
    }
}
