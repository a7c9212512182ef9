/*
 * Shows a barber's services as a scrollable list of cards, lets the user pick one, and passes the
 * pick forward through a footer. The chosen service lives only in local Compose state. Each card's
 * look (alpha, elevation, border) comes from that state and from the service's availability flag.
 * The footer's Next button reads the same state, so the selection must happen before Next can
 * forward it to the caller.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless apart from the local selection: the caller supplies the list and gets the chosen
 * Service through onServiceSelected only when Next is pressed, while onBack is passed straight to
 * the footer.
 */
@Composable
fun ServiceSelectionScreen(
    services: List<Service>,
    isLoading: Boolean,
    onServiceSelected: (Service) -> Unit,
    onBack: () -> Unit
) {
    // Starts as null and survives recomposition through remember; it is not rememberSaveable, so
    // it resets when the screen leaves composition.
    var selectedService by remember { mutableStateOf<Service?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFD9D9D9)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // With an empty list the message replaces the list entirely, so no card can be tapped and
        // the selection stays null.
        if (services.isEmpty()) {
            // weight(1f) makes the box fill the height left over after the footer, which keeps the
            // footer pinned to the bottom; the LazyColumn below uses the same weight for the same
            // reason.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("No available services for this barber.", color = Color.Gray)
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .weight(1f),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // Items carry no explicit key, so their identity follows list position.
                items(services) { service ->
                    val isSelected = selectedService == service
                    // Unavailable services are drawn at half opacity; the same 1f/0.5f switch is
                    // repeated for the container, the border and each text colour.
                    val contentColor = Color.Black.copy(alpha = if (service.isAvailable) 1f else 0.5f)
                    val borderColor = if (isSelected) Color(0xFFFFB300) else Color.LightGray
                    
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = service.isAvailable) { selectedService = service },
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Color.White.copy(alpha = if (service.isAvailable) 1f else 0.5f)
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = if (service.isAvailable) 2.dp else 0.dp),
                        border = if (isSelected) BorderStroke(2.dp, borderColor) else BorderStroke(1.dp, borderColor.copy(alpha = if (service.isAvailable) 1f else 0.5f))
                    ) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "${service.name} - ₱ ${service.price.toInt()}",
                                    color = contentColor,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "⏱ ${service.durationMinutes} min",
                                    color = if (service.isAvailable) Color.Gray else Color.Gray.copy(alpha = 0.5f),
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                            
                            // The red label adds a text cue for unavailability on top of the
                            // fading, with a small spacer above it.
                            if (!service.isAvailable) {
                                Spacer(modifier = Modifier.height(4.dp))
                                Text(
                                    text = "Currently Unavailable",
                                    color = Color.Red,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }

                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = service.description,
                                color = if (service.isAvailable) Color.DarkGray else Color.DarkGray.copy(alpha = 0.5f),
                                fontSize = 14.sp,
                                lineHeight = 20.sp
                            )
                        }
                    }
                }
            }
        }

        // Next is enabled only while a service is selected; the let inside the click handler also
        // does nothing when the selection is null.
        WizardFooter(
            onBackClick = onBack,
            onNextClick = { selectedService?.let { onServiceSelected(it) } },
            isNextEnabled = selectedService != null
        )
    }
}
