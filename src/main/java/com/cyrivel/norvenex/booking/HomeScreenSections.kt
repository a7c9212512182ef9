package com.cyrivel.norvenex.booking

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val whiteCard @Composable get() = CardDefaults.cardColors(containerColor = Color.White)

/** "yyyy-MM-dd…" → "May 17, 2026" (timestamps read as parseAppointmentLocalDate does); anything else as given. */
fun formatAppointmentDate(dateStr: String): String {
    if (!Regex("""\d{4}-\d{2}-\d{2}.*""").matches(dateStr)) return dateStr
    val date = parseAppointmentLocalDate(dateStr)
    return "${date.month.name.lowercase().replaceFirstChar { it.uppercase() }.take(3)} ${date.day}, ${date.year}"
}

@Composable
fun WelcomeBanner() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Black)
    ) {
        Column(Modifier.padding(20.dp)) {
            Text("Welcome!", color = Color(0xFFFFB300), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text("Look sharp, feel great. Pick a service and book your next cut.", color = Color.White, fontSize = 14.sp)
        }
    }
}

@Composable
private fun EmptyNote(text: String) {
    Card(Modifier.fillMaxWidth(), colors = whiteCard) {
        Text(text, Modifier.fillMaxWidth().padding(16.dp), color = Color.Gray, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}

@Composable
fun NoServicesSection() = EmptyNote("No services available at the moment.")

@Composable
fun NoAppointmentsSection() = EmptyNote("You have no appointments yet.")

@Composable
fun SectionTitle(text: String) {
    Text(text, color = Color.Black, fontSize = 18.sp, fontWeight = FontWeight.Bold)
}

@Composable
fun ServiceListItem(service: Service, onSelect: (Service) -> Unit) {
    Card(onClick = { onSelect(service) }, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = whiteCard) {
        with(ServiceCardContent(service)) { invoke() }
    }
}

@Composable
fun AppointmentListItem(appointment: Appointment, services: List<Service>, barbers: List<Barber>) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = whiteCard) {
        BookedAppointmentContent(
            appointment = appointment,
            bookedService = services.find { it.id == appointment.serviceId },
            bookedBarber = barbers.find { it.id == appointment.barberId }
        )
    }
}
