/*
 * Draws the body of an appointment card as a Compose column: a header row with a code and a
 * coloured status badge, followed by barber, service, price, date and time lines. The constructor
 * values are read only inside Content, which formats them again on each composition. The badge
 * background comes from a when over the status, while the badge text and its colour come from
 * AppointmentStatusLabel. For grouped bookings, the time line spans the whole group rather than
 * the single appointment.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * apptGroup only feeds the time span, and matchedSale only chooses the header code.
 */
internal class AppointmentColumnContent(
    private val barberName: String,
    private val serviceName: String,
    private val price: Double,
    private val appt: Appointment,
    private val apptGroup: List<Appointment>,
    private val matchedSale: Sale?,
) {
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A matched sale's code takes the place of the appointment's own code.
                Text(
                    text = matchedSale?.saleCode ?: appt.appointmentCode,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.Black,
                )
                Card(
                    shape = RoundedCornerShape(4.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = when (appt.status) {
                            AppointmentStatus.SCHEDULED,
                            AppointmentStatus.CONFIRMED -> Color(0xFFE8F5E9)
                            AppointmentStatus.PENDING -> Color(0xFFFFF3E0)
                            AppointmentStatus.CANCELLED -> Color(0xFFFFEBEE)
                            AppointmentStatus.COMPLETED -> Color(0xFFE3F2FD)
                            AppointmentStatus.NOSHOW -> Color(0xFFECEFF1)
                            AppointmentStatus.REJECTED -> Color(0xFFFFEBEE)
                        }
                    )
                ) {
                    AppointmentStatusLabel(appt)
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text("Barber: $barberName", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = Color.DarkGray)
            Spacer(modifier = Modifier.height(2.dp))
            Text("Service: $serviceName", fontSize = 11.sp, color = Color.DarkGray)
            Spacer(modifier = Modifier.height(2.dp))
            // Two decimals, so 149.75 shows as "₱ 149.75".
            Text("Total Price: ₱ ${"%.2f".format(price)}", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color.DarkGray)
            Spacer(modifier = Modifier.height(4.dp))
            Text("Date: ${formatAppointmentDate(appt.appointmentDate)}", fontSize = 11.sp, color = Color.DarkGray)
            Spacer(modifier = Modifier.height(2.dp))
            // A grouped booking shows the span from the earliest start to the latest end
            val minStart = if (apptGroup.size > 1) apptGroup.minOf { it.startMinutes } else appt.startMinutes
            val maxEnd = if (apptGroup.size > 1) apptGroup.maxOf { it.endMinutes } else appt.endMinutes
            // The minute counts split into hour and minute, so 870 gives 14 and 30.
            val startHrs = minStart / 60
            val startMins = minStart % 60
            val endHrs = maxEnd / 60
            val endMins = maxEnd % 60
            // Hour 12 counts as PM, so 12:15 reads as PM.
            val startPeriod = if (startHrs >= 12) "PM" else "AM"
            val endPeriod = if (endHrs >= 12) "PM" else "AM"
            // Hours 13 to 23 drop by 12 and hour 0 shows as 12, so 14 gives 2 PM and 0 gives 12
            // AM.
            val startHrsFmt = if (startHrs > 12) startHrs - 12 else if (startHrs == 0) 12 else startHrs
            val endHrsFmt = if (endHrs > 12) endHrs - 12 else if (endHrs == 0) 12 else endHrs
            // Minutes are padded to two digits, so 545 prints as 9:05 AM.
            Text("Time: $startHrsFmt:${startMins.toString().padStart(2, '0')} $startPeriod - $endHrsFmt:${endMins.toString().padStart(2, '0')} $endPeriod", fontSize = 11.sp, color = Color.DarkGray)
        }
    }
}

/** The status badge text, e.g. "Completed" or "No Show", in the colour of BookedAppointmentContent's badge. */
@Composable
fun AppointmentStatusLabel(appt: Appointment) {
    val s = appt.status
    Text(
        text = if (s == AppointmentStatus.NOSHOW) "No Show" else s.name.lowercase().replaceFirstChar { it.uppercase() },
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        color = appointmentStatusTextColor(s)
    )
}
