/*
 * Draws a service card's body: a full-width row with the bold name on the left and the price on
 * the right, then a short gap and a gray description. The composable is a member extension on
 * ColumnScope, so it can only be called where both this instance and a ColumnScope receiver are in
 * scope.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ServiceCardContent(private val service: Service) {

    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Title and Price Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // The weight makes the name take only the width left after the price is measured,
                // so a long name wraps rather than pushing the price out of the row.
                Text(
                    modifier = Modifier.weight(1f),
                    text = service.name,
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = "\u20b1${service.price.toInt()}",
                    color = Color(0xFFFFB300),
                    fontSize = 16.sp,
                    fontWeight = FontWeight.ExtraBold
                )
            }
            // Description
            Spacer(Modifier.height(8.dp))
            // Descriptions longer than two lines are cut off at the second line.
            Text(
                text = service.description,
                color = Color.Gray,
                fontSize = 13.sp,
                maxLines = 2,
            )
        }
    }
}
