/*
 * Defines fixed, stateless pieces of UI as composable lambdas for the profile menu, profile and
 * contact forms, dialogs, the photo viewer and the service list. They are held as vals in a single
 * object, so every caller shares the same lambdas and passes them into a composable's content or
 * slot parameter, where they are invoked during composition. Most are a single styled Text. The
 * location and follow-us card bodies lay out a heading above content. The follow-us card also
 * opens external pages through the platform URI handler when an icon is tapped.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import norvenex.shared.generated.resources.Res
import norvenex.shared.generated.resources.facebook
import norvenex.shared.generated.resources.instagram
import norvenex.shared.generated.resources.tiktok

import org.jetbrains.compose.resources.painterResource

object ProfileMenuContent {
    /**
     * Menu entry labels share black SemiBold text.
     */
    val editProfileLabel: @Composable () -> Unit = {
        Text(text = "Edit Profile", color = Color.Black, fontWeight = FontWeight.SemiBold)
    }
    val myAppointmentsLabel: @Composable () -> Unit = {
        Text(text = "My Appointments", color = Color.Black, fontWeight = FontWeight.SemiBold)
    }
    val ourServicesLabel: @Composable () -> Unit = {
        Text(text = "Our Services\uFE0F", color = Color.Black, fontWeight = FontWeight.SemiBold)
    }
    val aboutUsLabel: @Composable () -> Unit = {
        Text(text = "About Us\uFE0F", color = Color.Black, fontWeight = FontWeight.SemiBold)
    }
    val contactUsLabel: @Composable () -> Unit = {
        Text(text = "Contact Us", color = Color.Black, fontWeight = FontWeight.SemiBold)
    }
    /**
     * This is the only menu label drawn in red and Bold.
     */
    val logOutLabel: @Composable () -> Unit = {
        Text(text = "Log out", color = Color.Red, fontWeight = FontWeight.Bold)
    }
    /**
     * Form labels set no colour, size or weight, so they take their style from whatever the
     * enclosing text field or theme provides.
     */
    val firstNameLabel: @Composable () -> Unit = {
        Text(text = "First Name")
    }
    val lastNameLabel: @Composable () -> Unit = {
        Text(text = "Last Name")
    }
    /**
     * The 11-digit limit is only stated in this text; nothing here checks or enforces it.
     */
    val mobileNumberLabel: @Composable () -> Unit = {
        Text(text = "Mobile Number (max 11 digits)")
    }
    /**
     * Emits no UI, so any slot given this lambda renders empty.
     */
    val noConfirmButton: @Composable () -> Unit = {
    }
    /**
     * The RowScope receiver means this can only be passed where a Row scope is supplied, such as a
     * Row or a Material3 Button content slot.
     */
    val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Close", color = Color(0xFF5C6BC0), fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * Same glyph as the photo viewer icon, but gray at 18sp, where the photo viewer icon is white
     * at 24sp.
     */
    val dialogCloseIcon: @Composable () -> Unit = {
        Text(text = "\u2715", color = Color.Gray, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
    val photoViewerCloseIcon: @Composable () -> Unit = {
        Text(text = "\u2715", color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
    }
    /**
     * The ColumnScope receiver fits column-scoped content slots such as a Material3 Card. The
     * inner Column adds 16dp padding on every side.
     */
    val locationCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The 8dp spacing only takes effect if a second child is added beside the heading.
            Row(
                modifier = Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Location",
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Each newline starts a new address line. An 18sp line height on 13sp text adds 5sp of
            // spacing per line.
            Text(
                text = "Suite 100, Example Plaza\n123 Sample Street\nExample City",
                color = Color.DarkGray,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }

    val followUsCardContent: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier.padding(bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Follow Us",
                    color = Color.Black,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // Read here, during composition, because a composition local cannot be read inside the
            // non-composable clickable callback below.
            val uriHandler = LocalUriHandler.current
            Row(
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Because clickable follows size, the tap target is the same 40dp square as the
                // icon.
                Image(
                    painter = painterResource(Res.drawable.facebook),
                    contentDescription = "Facebook",
                    modifier = Modifier
                        .size(40.dp)
                        .clickable {
                            // Any exception thrown by openUri is caught and discarded, so a link
                            // the device cannot open does nothing instead of crashing. The result
                            // is never checked.
                            runCatching { uriHandler.openUri("https://www.facebook.com/examplesalon") }
                        },
                )
                // At 42dp, this icon is 2dp larger than its neighbours; the Row keeps 16dp between
                // icons.
                Image(
                    painter = painterResource(Res.drawable.tiktok),
                    contentDescription = "TikTok",
                    modifier = Modifier
                        .size(42.dp)
                        .clickable {
                            runCatching { uriHandler.openUri("https://www.tiktok.com/@examplesalon") }
                        },
                )
                Image(
                    painter = painterResource(Res.drawable.instagram),
                    contentDescription = "Instagram",
                    modifier = Modifier
                        .size(40.dp)
                        .clickable {
                            runCatching { uriHandler.openUri("https://www.instagram.com/examplesalon/") }
                        },
                )
            }
        }
    }

    /**
     * Name, email and message each have a label lambda paired with a placeholder lambda.
     */
    val contactNameLabel: @Composable () -> Unit = {
        Text(text = "Enter Your Name")
    }
    val contactNamePlaceholder: @Composable () -> Unit = {
        Text(text = "Juan Dela Cruz")
    }
    val contactEmailLabel: @Composable () -> Unit = {
        Text(text = "Enter Your Email")
    }
    val contactEmailPlaceholder: @Composable () -> Unit = {
        Text(text = "name@example.com")
    }
    val contactMessageLabel: @Composable () -> Unit = {
        Text(text = "Enter Your Message")
    }
    val contactMessagePlaceholder: @Composable () -> Unit = {
        Text(text = "Type your message here...")
    }
    /**
     * fillMaxWidth comes before padding, so the 16dp inset falls inside the full card width and
     * the centred text is centred across the card.
     */
    val noServicesCardContent: @Composable ColumnScope.() -> Unit = {
        Text(
            text = "No services available right now.",
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = Color.Gray,
            fontSize = 13.sp,
            textAlign = TextAlign.Center,
        )
    }
    /**
     * No colour is set, so the text takes the content colour supplied by the enclosing button or
     * row.
     */
    val bookNowButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Book Now!", fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
