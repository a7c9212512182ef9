/*
 * Renders an owner's schedule for one day. OwnerDayView turns a "year-month-day" string into a
 * short heading and sorts the day's appointments by start minute. For each appointment it looks up
 * the customer and service by id and passes them to AppointmentListCard. The card picks a badge
 * colour pair from the appointment status, reuses the text colour for a left accent bar, and shows
 * the time range built by formatOwnerDayTimeRange. A click on the card or on its badge runs the
 * same callback, which OwnerDayView binds to onAppointmentClick for that appointment.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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

import kotlin.time.Clock

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

@Composable
fun OwnerDayView(
    date: String,
    appointments: List<Appointment>,
    allCustomers: List<Customer>,
    services: List<Service>,
    onAppointmentClick: (Appointment) -> Unit = {}
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Format date like "17 May  Today"
        val parts = date.split("-")
        // Only a string with exactly three dash-separated parts is reformatted, and then the year,
        // month and day parts must be numeric. Any other string is shown unchanged as the heading.
        val formattedDate = if (parts.size == 3) {
            val year = parts[0]
            val month = parts[1].toInt()
            val day = parts[2].toInt()
            val monthNames = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
            // A month outside 1..12 falls back to its number, so "2024-13-05" yields "5 13".
            val monthStr = monthNames.getOrNull(month - 1) ?: month.toString()
            
            // "Today" check
            val todayDate = Clock.System.now().toLocalDateTime(TimeZone.of("GMT+8")).date
            val isToday = todayDate.year == year.toInt() && todayDate.monthNumber == month && todayDate.dayOfMonth == day
            
            if (isToday) "$day $monthStr  Today" else "$day $monthStr"
        } else {
            date
        }

        Text(
            text = formattedDate,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF5C6BC0),
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // sortedBy is stable, so appointments with equal start minutes keep their input order.
        val sortedAppts = appointments.sortedBy { it.startMinutes }
        if (sortedAppts.isEmpty()) {
            Text(
                text = "No appointments for this date.",
                color = Color.Gray,
                modifier = Modifier.padding(bottom = 16.dp)
            )
        } else {
            sortedAppts.forEach { appt ->
                val customer = allCustomers.find { it.id == appt.customerId }
                val service = services.find { it.id == appt.serviceId }
                AppointmentListCard(
                    appointment = appt,
                    customer = customer,
                    service = service,
                    onClick = { onAppointmentClick(appt) }
                )
                // The spacer follows every card, including the last one, so the list ends with a
                // 12 dp gap.
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}

@Composable
fun AppointmentListCard(
    appointment: Appointment,
    customer: Customer?,
    service: Service?,
    onClick: () -> Unit = {}
) {
    // Each status maps to a background and text colour pair, and SCHEDULED and CONFIRMED share the
    // blue pair. Because the when has no else branch, a new status value must be added here.
    val (badgeBg, badgeText) = when (appointment.status) {
        AppointmentStatus.PENDING -> Color(0xFFFEF3C7) to Color(0xFF92400E)
        AppointmentStatus.SCHEDULED, AppointmentStatus.CONFIRMED -> Color(0xFFDBEAFE) to Color(0xFF1E40AF)
        AppointmentStatus.COMPLETED -> Color(0xFFD1FAE5) to Color(0xFF065F46)
        AppointmentStatus.CANCELLED -> Color(0xFFFFEDD5) to Color(0xFFEA580C)
        AppointmentStatus.REJECTED -> Color(0xFFFEE2E2) to Color(0xFFDC2626)
        AppointmentStatus.NOSHOW -> Color(0xFFE5E7EB) to Color(0xFF1F2937)
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .border(1.dp, Color(0xFFF0F0F0), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The accent bar uses the badge text colour, so the bar and the badge label match
                // for every status.
                Box(
                    modifier = Modifier
                        .width(4.dp)
                        .height(48.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(badgeText)
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(
                        text = service?.name ?: "Unknown Service",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        color = Color.Black
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = formatOwnerDayTimeRange(appointment.startMinutes, appointment.endMinutes),
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                    Spacer(Modifier.height(2.dp))
                    val custName = customer?.let { "${it.firstName} ${it.lastName}" } ?: "Unknown Customer"
                    Text(
                        text = custName,
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                }
            }
            // The badge has its own clickable with the same onClick, so tapping the badge behaves
            // exactly like tapping the card.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(badgeBg)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // The raw enum name is shown as the label, for example "NOSHOW" or "CANCELLED".
                Text(
                    text = appointment.status.name,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = badgeText
                )
            }
        }
    }
}

/**
 * Converts two minute-of-day values into 12-hour text. For example, 545 and 630 give sh 9, sm 5,
 * eh 10 and em 30, which become "9:05 AM - 10:30 AM".
 */
fun formatOwnerDayTimeRange(startMinutes: Int, endMinutes: Int): String {
    val sh = startMinutes / 60
    val sm = startMinutes % 60
    val eh = endMinutes / 60
    val em = endMinutes % 60
    val sAmPm = if (sh < 12) "AM" else "PM"
    val eAmPm = if (eh < 12) "AM" else "PM"
    // Hour 0 displays as 12 and hour 12 stays 12. Hours 13 and above drop 12, so 780 minutes gives
    // hour 13, which shows as "1:00 PM".
    val sDispH = if (sh > 12) sh - 12 else if (sh == 0) 12 else sh
    val eDispH = if (eh > 12) eh - 12 else if (eh == 0) 12 else eh
    
    // Minutes always print as two digits. Both branches agree on zero, and 7 becomes "07".
    val sTimeStr = if (sm == 0) "$sDispH:00" else "$sDispH:${sm.toString().padStart(2, '0')}"
    val eTimeStr = if (em == 0) "$eDispH:00" else "$eDispH:${em.toString().padStart(2, '0')}"
    
    return "$sTimeStr $sAmPm - $eTimeStr $eAmPm"
}
