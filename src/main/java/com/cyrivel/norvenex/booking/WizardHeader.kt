/*
 * Draws the header of a five-step booking wizard as one Compose column: a top bar with the logo,
 * title and profile icon, a row of numbered step markers, a thin progress bar, and a title strip
 * with a cart button. Everything it shows comes from `currentStep`, so the caller moves the wizard
 * forward by recomposing with a new step number. Profile data and its callbacks pass through
 * unchanged to `ProfileHeaderIcon`. `StepItem` draws one marker and shares `centeredStepTextStyle`
 * with the cart badge.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import norvenex.shared.generated.resources.Res
import norvenex.shared.generated.resources.logo
import org.jetbrains.compose.resources.painterResource

/**
 * Text style for digits drawn inside small circles (the 18dp step markers and the 16dp cart
 * badge). The line height equals the 10sp font size and is trimmed at both ends, so the glyph is
 * centred in the circle without any extra line spacing above or below it.
 */
private val centeredStepTextStyle = TextStyle(
    fontSize = 10.sp,
    fontWeight = FontWeight.Bold,
    textAlign = TextAlign.Center,
    lineHeight = 10.sp,
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.Both
    )
)

@Composable
fun WizardHeader(
    currentStep: Int,
    customer: Customer?,
    appointments: List<Appointment>,
    afterServicePhotos: Map<String, List<AfterServicePhoto>> = emptyMap(),
    cartItemCount: Int = 0,
    onCartClick: () -> Unit = {},
    onSaveProfile: (String, String, String, onSuccess: () -> Unit, onError: (String) -> Unit) -> Unit,
    onLogoutClick: () -> Unit
) {
    // Steps 1 to 4 each get a title. Step 5 and any other value get an empty string, so the strip
    // on the confirm step shows no title text.
    val pageTitle = when (currentStep) {
        1 -> "Barber"
        2 -> "Service"
        3 -> "Schedule"
        4 -> "Cart"
        else -> ""
    }

    Column {
        Row(
            modifier = Modifier.fillMaxWidth().background(Color.Black).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Logo
            Image(
                painter = painterResource(Res.drawable.logo),
                contentDescription = "Northwind Cuts Logo",
                modifier = Modifier.size(32.dp)
            )
            // The title below has `weight(1f)`, so it takes the space that is left. This pushes
            // the profile icon to the right edge of the bar.
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = "Northwind Cuts",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            
            ProfileHeaderIcon(
                customer = customer,
                appointments = appointments,
                onSaveProfile = onSaveProfile,
                onLogoutClick = onLogoutClick,
                afterServicePhotos = afterServicePhotos
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // The five steps are fixed here, and `SpaceBetween` spreads them across the full
            // width. The step labels are repeated here because `pageTitle` only maps the first
            // four.
            StepItem(1, "Barber", currentStep)
            StepItem(2, "Service", currentStep)
            StepItem(3, "Schedule", currentStep)
            StepItem(4, "Cart", currentStep)
            StepItem(5, "Confirm", currentStep)
        }

        // Grey track with an amber bar on top of it. The bar's width is the fraction `currentStep
        // / 5f`: step 3 gives 0.6, so the bar covers three fifths of the track, and step 5 fills
        // it.
        Box(modifier = Modifier.fillMaxWidth().height(2.dp).background(Color.DarkGray)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth(currentStep / 5f)
                    .height(2.dp)
                    .background(Color(0xFFFFB300))
            )
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFFE0E0E0))
                .padding(8.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(
                    text = pageTitle,
                    color = Color.Black,
                    fontSize = 18.sp
                )
                
                // The cart button appears only before step 5, so it is hidden on the confirm step.
                if (currentStep < 5) {
                    Box(
                        modifier = Modifier.size(32.dp).clickable { onCartClick() }
                    ) {
                        // Simple circular background for cart icon
                        Box(
                            modifier = Modifier
                                .size(24.dp)
                                .align(Alignment.Center)
                                .clip(CircleShape)
                                .background(Color.White),
                            contentAlignment = Alignment.Center
                        ) {
                            Text("🛒", fontSize = 12.sp)
                        }
                        // The red badge appears only when the count is positive. It is 16dp and
                        // aligned to the top-end corner of the 32dp tap area, so it overlaps the
                        // edge of the 24dp white circle. A count of 0 shows the bare icon.
                        if (cartItemCount > 0) {
                            Box(
                                modifier = Modifier.size(16.dp).align(Alignment.TopEnd).clip(CircleShape).background(Color.Red),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(cartItemCount.toString(), color = Color.White, style = centeredStepTextStyle)
                            }
                        }
                    }
                }
            }
        }
        
        Divider(thickness = 1.dp, color = Color.Gray)
    }
}

/**
 * Draws one marker based on where `stepNumber` falls against `currentStep`. Steps before it are
 * completed and show an amber circle with a check mark. The equal step is active and shows an
 * amber circle with a black number. Later steps show a grey circle with a white number. Both
 * completed and active steps get a white label, while later steps get a grey label.
 */
@Composable
fun StepItem(stepNumber: Int, label: String, currentStep: Int) {
    val isActive = stepNumber == currentStep
    val isCompleted = stepNumber < currentStep

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .clip(CircleShape)
                .background(if (isActive || isCompleted) Color(0xFFFFB300) else Color.Gray),
            contentAlignment = Alignment.Center
        ) {
            // `isActive` and `isCompleted` can never both be true, so in the branch below the
            // number is black only on the active step.
            if (isCompleted) {
                Text(text = "✓", color = Color.Black, style = centeredStepTextStyle)
            } else {
                Text(
                    text = stepNumber.toString(),
                    color = if (isActive || isCompleted) Color.Black else Color.White,
                    style = centeredStepTextStyle
                )
            }
        }
        Spacer(modifier = Modifier.width(4.dp))
        // A single line keeps each label to one row, so all five markers stay on a single line at
        // this small size.
        Text(
            text = label,
            color = if (isActive || isCompleted) Color.White else Color.Gray,
            fontSize = 10.sp,
            maxLines = 1
        )
    }
}
