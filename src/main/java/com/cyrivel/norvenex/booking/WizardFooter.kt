/*
 * Draws a full-width white bar with a Back button and a Next button that split the width equally,
 * and passes each click to the caller's lambda. Each button has its own remembered interaction
 * source, and the hover state read from it sets the button's colors at recomposition. The caller
 * supplies the enabled flags and the Next label, so the caller controls the wizard step; the
 * footer keeps only hover state.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun WizardFooter(
    onBackClick: () -> Unit,
    onNextClick: () -> Unit,
    isNextEnabled: Boolean = true,
    isBackEnabled: Boolean = true,
    nextButtonText: String = "Next"
) {
    // The same source is handed to the Button so the hover events it emits reach
    // collectIsHoveredAsState; remember keeps it across recompositions so hover tracking is not
    // lost.
    val backInteractionSource = remember { MutableInteractionSource() }
    val isBackHovered by backInteractionSource.collectIsHoveredAsState()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons use weight(1f), so each takes half the row, and their 8.dp inner paddings
        // leave a 16.dp gap between them. When isBackEnabled is false the disabled colors apply,
        // whatever the hover state.
        Button(
            onClick = onBackClick,
            enabled = isBackEnabled,
            modifier = Modifier.weight(1f).padding(end = 8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isBackHovered) Color(0xFFCCCCCC) else Color(0xFFE0E0E0),
                contentColor = if (isBackHovered) Color.Black else Color.Gray,
                disabledContainerColor = Color(0xFFE0E0E0),
                disabledContentColor = Color.LightGray
            ),
            interactionSource = backInteractionSource
        ) {
            Text("Back")
        }

        // Though declared inside the Row lambda, this is still remembered at its call position, so
        // it persists like the Back source.
        val nextInteractionSource = remember { MutableInteractionSource() }
        val isNextHovered by nextInteractionSource.collectIsHoveredAsState()
        
        Button(
            onClick = onNextClick,
            enabled = isNextEnabled,
            modifier = Modifier.weight(1f).padding(start = 8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isNextHovered) Color(0xFFFFC107) else Color(0xFFFFB300),
                contentColor = Color.Black,
                disabledContainerColor = Color(0xFFFFF0B3),
                disabledContentColor = Color.Gray
            ),
            interactionSource = nextInteractionSource
        ) {
            // The label defaults to "Next", so a caller can pass different text for a particular
            // step.
            Text(nextButtonText, fontWeight = FontWeight.Bold)
        }
    }
}
