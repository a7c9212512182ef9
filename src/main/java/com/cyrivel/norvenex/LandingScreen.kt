/*
 * Shows the entry screen as a Box of stacked layers: a black base, a cropped full-screen
 * background image, a translucent black veil, and a centered column with the logo, the shop name,
 * a tagline and two buttons. It holds no state of its own. The Login and Register buttons only
 * call the two lambdas passed in, so the caller decides where each leads.
 */
package com.cyrivel.norvenex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import norvenex.shared.generated.resources.Res
import norvenex.shared.generated.resources.landing_bg
import norvenex.shared.generated.resources.logo
import org.jetbrains.compose.resources.painterResource

/**
 * The first screen: background photo under a dark veil, the logo and shop name, and the two ways in.
 */
@Composable
fun LandingScreen(onLogin: () -> Unit, onRegister: () -> Unit) {
    // Box children are drawn in declaration order, so each later child covers the earlier ones.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Decorative, so contentDescription is null and screen readers skip it; Crop fills the
        // screen at any aspect ratio by trimming the overflow.
        Image(
            painter = painterResource(Res.drawable.landing_bg),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // Placed after the image so the 60 percent black layer darkens it and keeps the white and
        // amber text readable.
        Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)))
        // Center arrangement plus horizontal centering keeps the whole group in the middle of the
        // screen, inside 32 dp of padding.
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            Image(
                painter = painterResource(Res.drawable.logo),
                contentDescription = "Northwind Cuts Logo",
                modifier = Modifier.size(140.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text("Northwind Cuts", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
            Text("Book your next cut in a few taps", color = Color(0xFFFFB300), fontSize = 14.sp)
            Spacer(modifier = Modifier.height(48.dp))
            // The filled amber button marks the main path; Register below has the same size and
            // shape but only an amber outline.
            Button(
                onClick = onLogin,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFB300), contentColor = Color.Black)
            ) { Text("Login", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
            Spacer(modifier = Modifier.height(12.dp))
            OutlinedButton(
                onClick = onRegister,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, Color(0xFFFFB300)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFFB300))
            ) { Text("Register", fontWeight = FontWeight.Bold, fontSize = 16.sp) }
        }
    }
}
