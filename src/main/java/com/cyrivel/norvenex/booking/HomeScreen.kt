/*
 * Renders the customer's home screen: a fixed top bar with logo and profile menu over a scrolling
 * list of a welcome banner, up to three services, a Book Now button and recent appointments. All
 * data comes in as parameters and every action goes out through callbacks, so the screen owns only
 * two bits of UI state: whether the appointment list is expanded and which service's detail dialog
 * is open. Two dialogs are declared before the main column, one driven by the caller's
 * booking-success flag and one by the local service selection. Profile, history and contact data
 * pass unchanged to ProfileHeaderIcon.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import norvenex.shared.generated.resources.Res
import norvenex.shared.generated.resources.logo
import org.jetbrains.compose.resources.painterResource

/**
 * The sales, payments, photos, contact handler and success-dialog parameters have defaults, so
 * callers may omit them. onSaveProfile and onSubmitContact take success and error callbacks and
 * are only forwarded to ProfileHeaderIcon, never called here.
 */
@Composable
fun HomeScreen(
    services: List<Service>,
    barbers: List<Barber>,
    isLoading: Boolean,
    customer: Customer?,
    appointments: List<Appointment>,
    onSaveProfile: (firstName: String, lastName: String, mobileNumber: String, onSuccess: () -> Unit, onError: (String) -> Unit) -> Unit,
    onLogoutClick: () -> Unit,
    onBookNowClick: () -> Unit,
    userSales: List<Sale> = emptyList(),
    userPayments: List<Payment> = emptyList(),
    afterServicePhotos: Map<String, List<AfterServicePhoto>> = emptyMap(),
    onSubmitContact: ((fullName: String, email: String, message: String, onSuccess: () -> Unit, onError: (String) -> Unit) -> Unit)? = null,
    showBookingSuccessDialog: Boolean = false,
    onDismissSuccess: () -> Unit = {}

) {
    // State for "See More" functionality - starts collapsed by default
    var expandedAppointments by remember { mutableStateOf(false) }
    // Null means no detail dialog. Rows set it through onSelect. Like expandedAppointments it uses
    // remember, so it lasts only while HomeScreen stays in composition and is not saved across
    // configuration changes.
    var selectedService by remember { mutableStateOf<Service?>(null) }

    // The caller owns this flag. Both the Okay button and an outside dismiss call
    // onDismissSuccess, so the dialog stays until the caller sets the flag back to false.
    if (showBookingSuccessDialog) {
        Dialog(onDismissRequest = onDismissSuccess) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1E1E1E)),
                border = BorderStroke(1.dp, Color.Gray)
            ) {
                Column(
                    modifier = Modifier.padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        "Booking Confirmed!",
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "Your downpayment was received and your appointment is scheduled.",
                        color = Color.LightGray,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(20.dp))
                    // fillMaxWidth(0.6f) gives the button 60% of the card's inner width, centered
                    // by the column's alignment.
                    Button(
                        onClick = onDismissSuccess,
                        modifier = Modifier.fillMaxWidth(0.6f),
                        shape = RoundedCornerShape(24.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFFB300),
                            contentColor = Color.Black
                        )
                    ) {
                        Text("Okay")
                    }
                }
            }
        }
    }

    // Copying the delegated state into a local val allows a smart cast to non-null. The dialog
    // lambdas then read this value captured for the current composition.
    val service = selectedService
    if (service != null) {
        // The detail dialog sits outside the LazyColumn, so it shows however the list is
        // scrolled. Both the button and a dismiss request clear selectedService.
        AlertDialog(
            onDismissRequest = { selectedService = null },
            confirmButton = {
                Button(
                    onClick = { selectedService = null },
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFFB300),
                        contentColor = Color.Black
                    )
                ) {
                    Text("Okay")
                }
            },
            title = {
                Text(
                    service.name,
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // toInt() drops any fraction, so a price of 149.99 shows as ₱149.
                    Text(
                        "Cost: ₱${service.price.toInt()}",
                        color = Color(0xFFFFB300),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // ifBlank covers both empty and whitespace-only descriptions.
                    Text(
                        service.description.ifBlank { "No description available." },
                        color = Color.LightGray,
                        fontSize = 13.sp,
                        lineHeight = 20.sp
                    )
                }
            },
            containerColor = Color(0xFF1E1E1E),
            shape = RoundedCornerShape(16.dp)
        )
    }

    // The top bar keeps its natural height and the LazyColumn fills the remaining space, so only
    // the list scrolls while the bar stays put.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFE5E5E5))
    ) {
        // --- Top Bar ---
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(Res.drawable.logo),
                contentDescription = "Clipper House Logo",
                modifier = Modifier.size(32.dp)
            )
            Spacer(modifier = Modifier.width(16.dp))
            // weight(1f) gives the title all leftover row width, which pushes ProfileHeaderIcon to
            // the right edge.
            Text(
                text = "Clipper House",
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // Every profile-related list and callback is handed over here; this screen uses
            // userSales, userPayments and afterServicePhotos nowhere else.
            ProfileHeaderIcon(
                customer = customer,
                appointments = appointments,
                userSales = userSales,
                userPayments = userPayments,
                afterServicePhotos = afterServicePhotos,
                barbers = barbers,
                services = services,
                onSaveProfile = onSaveProfile,
                onSubmitContact = onSubmitContact,
                onLogoutClick = onLogoutClick
            )
        }

        // --- Scrollable Main Content ---
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // --- Welcome Banner ---
            item {
                WelcomeBanner()
            }

            // --- Services Section ---
            if (services.isEmpty()) {
                item {
                    NoServicesSection()
                }
            } else {
                // At most the first three services are shown, in the order given, with no expand
                // toggle. With five services, only the first three appear. Tapping a row stores it
                // in selectedService, which opens the detail dialog above.
                items(services.take(3)) { service ->
                    ServiceListItem(service = service, onSelect = { selectedService = it })
                }
            }

            // --- Book Now Button ---
            item {
                // The Box centers the button, which takes 75% of the list's content width.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Button(
                        onClick = onBookNowClick,
                        modifier = Modifier
                            .fillMaxWidth(0.75f)
                            .height(56.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFFFB300),
                            contentColor = Color.Black
                        ),
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Text(
                            "Book Now",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // --- Recent Appointments Section ---
            item {
                // The title is always emitted, including when there are no appointments, where the
                // placeholder follows it.
                SectionTitle("Recent Appointments")
            }

            if (appointments.isEmpty()) {
                item { NoAppointmentsSection() }
            } else {
                // Orders by updatedAt newest first and breaks ties by createdAt, also newest
                // first. For A (updated 5, created 1), B (updated 5, created 3) and C (updated 7),
                // the order is C, B, A. sortedWith returns a new list, so the caller's list is not
                // reordered.
                val sortedAppointments = appointments.sortedWith(
                    compareByDescending<Appointment> { it.updatedAt }.thenByDescending { it.createdAt }
                )

                // Show a limited number of appointments unless expanded
                val appointmentsToShow = if (expandedAppointments) {
                    // Expanded shows every sorted appointment.
                    sortedAppointments
                } else {
                    // Collapsed shows the two most recently updated. take(2) on a one-item list
                    // returns just that item.
                    sortedAppointments.take(2) // Show only first 2 by default
                }

                // Each row receives the full services and barbers lists along with its
                // appointment.
                items(appointmentsToShow) { appt ->
                    AppointmentListItem(
                        appointment = appt,
                        services = services,
                        barbers = barbers
                    )
                }

                // Add "See More" / "See Less" button if there are more than 2 appointments
                if (sortedAppointments.size > 2) {
                    // The toggle appears only when there is a third appointment. With 3
                    // appointments, collapsed shows 2 plus "See More" and expanded shows 3 plus
                    // "See Less". With exactly 2, no toggle appears. If the list later shrinks to
                    // 2 or fewer while expanded, the flag stays true but the whole list fits
                    // anyway.
                    item {
                        // Flipping the remembered flag triggers recomposition, which recomputes
                        // appointmentsToShow and this label.
                        TextButton(
                            onClick = { expandedAppointments = !expandedAppointments },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(
                                text = if (expandedAppointments) "See Less" else "See More",
                                color = Color(0xFFFFB300),
                                fontWeight = FontWeight.Bold,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth()
                            )
                        }
                    }
                }
            }
        }
    }
}
