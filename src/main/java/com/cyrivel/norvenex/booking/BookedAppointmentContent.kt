/*
 * Renders one booked appointment as a card row, with a left column holding the service, code,
 * barber and date, and a status badge on the right. The badge background is chosen inline from the
 * status, while its text colour comes from appointmentStatusTextColor, so both mappings have to be
 * kept in step. A missing service or barber falls back to placeholder text instead of failing. As
 * a ColumnScope extension, it can only be called from inside a Column.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The service and barber are nullable, so the card still renders when either lookup found nothing,
 * and only the appointment itself is required.
 */
@Composable
fun ColumnScope.BookedAppointmentContent(
    appointment: Appointment,
    bookedService: Service?,
    bookedBarber: Barber?
) {
    // SpaceBetween pushes the details column to the left edge and the badge to the right edge, and
    // CenterVertically centres the short badge against the taller text column.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            // With a null service, the headline reads "Unknown Service".
            Text(
                text = bookedService?.name ?: "Unknown Service",
                color = Color.Black,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Code: ${appointment.appointmentCode}",
                color = Color.DarkGray,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The nested elvis means that with no barber this line reads "Barber: Unknown".
            Text(
                text = "Barber: ${bookedBarber?.name ?: "Unknown"}",
                color = Color.DarkGray,
                fontSize = 13.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = formatAppointmentDate(appointment.appointmentDate),
                color = Color.DarkGray,
                fontSize = 13.sp
            )
        }

        // Status Badge
        val statusColor = when (appointment.status) {
            // There is no else branch, so each status needs its own case here and in
            // appointmentStatusTextColor. SCHEDULED and CONFIRMED share a green badge, and
            // CANCELLED and REJECTED share a red one.
            AppointmentStatus.PENDING -> Color(0xFFFFF3E0) // Light Orange
            AppointmentStatus.SCHEDULED, AppointmentStatus.CONFIRMED -> Color(0xFFE8F9E9) // Light Green
            AppointmentStatus.COMPLETED -> Color(0xFFE3F2FD) // Light Blue
            AppointmentStatus.CANCELLED -> Color(0xFFFFEBEE) // Light Red
            AppointmentStatus.NOSHOW -> Color(0xFFECEFF1) // Light Gray
            AppointmentStatus.REJECTED -> Color(0xFFFFEBEE) // Light Red
        }

        val textColor = appointmentStatusTextColor(appointment.status)

        // Modifier order matters here: clip comes before background so the fill follows the
        // rounded corners, and padding comes after background so the coloured area surrounds the
        // text.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(statusColor)
                .padding(horizontal = 8.dp, vertical = 4.dp)
        ) {
            // The label is the raw enum constant name, so NOSHOW shows as "NOSHOW" with no space
            // or case change.
            Text(
                text = appointment.status.name,
                color = textColor,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/** The text colour of a status badge; AppointmentStatusLabel uses it too. */
fun appointmentStatusTextColor(status: AppointmentStatus): Color = when (status) {
    // Each colour is a full ARGB Long, so the leading 0xFF makes the badge text fully opaque.
    AppointmentStatus.PENDING -> Color(0xFFEF6C00)
    AppointmentStatus.SCHEDULED, AppointmentStatus.CONFIRMED -> Color(0xFF2E7D32)
    AppointmentStatus.COMPLETED -> Color(0xFF1565C0)
    AppointmentStatus.CANCELLED -> Color(0xFFC62828)
    AppointmentStatus.NOSHOW -> Color(0xFF546E7A)
    AppointmentStatus.REJECTED -> Color(0xFFC62828)
}
