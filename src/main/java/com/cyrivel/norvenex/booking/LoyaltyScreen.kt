package com.cyrivel.norvenex.booking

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import norvenex.shared.generated.resources.Res
import norvenex.shared.generated.resources.logo
import org.jetbrains.compose.resources.painterResource

/** The black top bar with logo and profile menu, as on HomeScreen, for the Loyalty and Reviews tabs. */
@Composable
internal fun TabTopBar(
    customer: Customer?,
    appointments: List<Appointment>,
    userSales: List<Sale>,
    userPayments: List<Payment>,
    afterServicePhotos: Map<String, List<AfterServicePhoto>>,
    services: List<Service>,
    onSaveProfile: (String, String, String, () -> Unit, (String) -> Unit) -> Unit,
    onLogout: () -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().background(Color.Black).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painterResource(Res.drawable.logo), contentDescription = "Clipper House Logo", modifier = Modifier.size(32.dp))
        Spacer(modifier = Modifier.width(16.dp))
        Text("Clipper House", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        ProfileHeaderIcon(
            customer = customer,
            appointments = appointments,
            userSales = userSales,
            userPayments = userPayments,
            afterServicePhotos = afterServicePhotos,
            barbers = emptyList(),
            services = services,
            onSaveProfile = onSaveProfile,
            onSubmitContact = null,
            onLogoutClick = onLogout
        )
    }
}

@Composable
fun LoyaltyScreen(
    loyaltyCard: LoyaltyCard?,
    loyaltyCardSetting: LoyaltyCardSetting?,
    loyaltyCardActivities: List<LoyaltyCardActivity>,
    customerProfile: Customer?,
    userAppointments: List<Appointment>,
    onUpdateProfile: (String, String, String, () -> Unit, (String) -> Unit) -> Unit,
    onLogout: () -> Unit,
    userSales: List<Sale>,
    userPayments: List<Payment>,
    afterServicePhotos: Map<String, List<AfterServicePhoto>>,
    services: List<Service>
) {
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFE5E5E5))) {
        TabTopBar(customerProfile, userAppointments, userSales, userPayments, afterServicePhotos, services, onUpdateProfile, onLogout)
        if (loyaltyCard == null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                Text("You don't have a loyalty card yet. Complete a visit to start collecting stars!", color = Color.DarkGray, fontSize = 14.sp)
            }
            return@Column
        }
        val stars = loyaltyCard.stars
        LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Card(colors = CardDefaults.cardColors(containerColor = Color.Black), shape = RoundedCornerShape(16.dp)) {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("Loyalty Card", color = Color(0xFFFFB300), fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text("$stars / 10 stars", color = Color.White, fontSize = 14.sp)
                        Text(
                            "Status: " + if (loyaltyCard.status == LoyaltyStatus.ACTIVE) "Active" else "Inactive",
                            color = if (loyaltyCard.status == LoyaltyStatus.ACTIVE) Color(0xFF66BB6A) else Color.Gray,
                            fontSize = 13.sp
                        )
                        // Two rows of five stamps; the fifth and tenth carry the rewards.
                        for (row in 0..1) Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            for (i in row * 5 + 1..row * 5 + 5) Box(
                                Modifier.size(40.dp).clip(CircleShape).background(if (i <= stars) Color(0xFFFFB300) else Color.DarkGray),
                                contentAlignment = Alignment.Center
                            ) { Text(if (i <= stars) "★" else "$i", color = if (i <= stars) Color.Black else Color.LightGray) }
                        }
                    }
                }
            }
            item {
                val five = loyaltyCardSetting?.fiveStickerReward ?: "50% Off"
                val ten = loyaltyCardSetting?.tenStickerReward ?: "100% Off"
                val fiveState = when {
                    loyaltyCard.fiveRewardRedeemed -> "Redeemed"
                    stars >= 5 -> "Unlocked"
                    else -> "${5 - stars} more to go"
                }
                val tenState = if (stars >= 10) "Unlocked" else "${10 - stars} more to go"
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("Rewards", fontWeight = FontWeight.Bold, fontSize = 16.sp)
                        Text("5 stickers: $five ($fiveState)", fontSize = 14.sp)
                        Text("10 stickers: $ten ($tenState)", fontSize = 14.sp)
                    }
                }
            }
            item { Text("Activity", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
            if (loyaltyCardActivities.isEmpty()) item { Text("No activity yet.", color = Color.Gray, fontSize = 13.sp) }
            items(loyaltyCardActivities) { act ->
                Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        Text(act.message, fontSize = 14.sp)
                        Text(act.createdAt.substringBefore("T"), color = Color.Gray, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
