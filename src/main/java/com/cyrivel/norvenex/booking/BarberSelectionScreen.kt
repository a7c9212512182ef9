/*
 * First booking step: lists barbers as cards, lets the user pick one available barber, and passes
 * it on only when Next is pressed. Each barber is matched to a user row for the display name and
 * active flag. The selection lives in local state and enables the footer's Next button.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/** Step 1: the barbers to choose from; a barber whose user row is inactive cannot be picked. */
@Composable
fun BarberSelectionScreen(
    barbers: List<Barber>,
    allDbUsers: List<DbUser>,
    isLoading: Boolean,
    onBarberSelected: (Barber) -> Unit,
    onCancel: () -> Unit
) {
    // Kept across recompositions, so a chosen barber stays selected even if the list is refreshed.
    var selectedBarber by remember { mutableStateOf<Barber?>(null) }
    Column(Modifier.fillMaxSize().background(Color(0xFFD9D9D9))) {
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            // Loading is checked first, so the empty-list text does not appear while barbers are
            // still loading.
            when {
                isLoading -> CircularProgressIndicator(color = Color(0xFFFFB300))
                barbers.isEmpty() -> Text("No barbers available right now.", color = Color.Gray)
                else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Keyed by barber id, so items keep their identity when the list changes
                    // order.
                    items(barbers, key = { it.id }) { barber ->
                        val user = allDbUsers.find { it.id == barber.userId }
                        // Needs a status of exactly "Active". A missing user row still counts as
                        // active, because null != false, so only an explicit isActive of false
                        // blocks the barber.
                        val available = barber.status == "Active" && user?.isActive != false
                        val isSelected = selectedBarber?.id == barber.id
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable(enabled = available) { selectedBarber = barber },
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = if (available) 1f else 0.5f)),
                            border = BorderStroke(if (isSelected) 2.dp else 1.dp, if (isSelected) Color(0xFFFFB300) else Color.LightGray)
                        ) {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                BarberAvatar(barber)
                                Spacer(Modifier.width(16.dp))
                                Column {
                                    // Uses the matched user's first and last name, or else the
                                    // barber's own name; unavailable cards and names are drawn at
                                    // half opacity.
                                    Text(user?.let { "${it.firstName} ${it.lastName}" } ?: barber.name, fontSize = 16.sp, fontWeight = FontWeight.Bold, color = Color.Black.copy(alpha = if (available) 1f else 0.5f))
                                    if (!available) Text("Currently Unavailable", color = Color.Red, fontSize = 12.sp)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Next has no effect without a selection, and the button is disabled in that case.
        WizardFooter(onBackClick = onCancel, onNextClick = { selectedBarber?.let(onBarberSelected) }, isNextEnabled = selectedBarber != null)
    }
}

/** The barber's image over the initials, which show while it loads or when it fails. */
@Composable
private fun BarberAvatar(barber: Barber) {
    Box(Modifier.size(48.dp).clip(CircleShape).background(Color(0xFFFFB300)), contentAlignment = Alignment.Center) {
        // One letter from each name, uppercased; an empty name adds nothing.
        Text("${barber.firstName.take(1)}${barber.lastName.take(1)}".uppercase(), fontWeight = FontWeight.Bold)
        // Drawn after the initials and filling the clipped circle, so a loaded image covers them.
        if (barber.imageUrl != null) AsyncImage(barber.imageUrl, barber.name, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
    }
}
