package com.cyrivel.norvenex.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Instances can be passed wherever a ColumnScope content lambda is expected; the card lays out its
 * own padded Column inside invoke.
 */
class ReviewCardContent(
    private val review: Review,
    private val allDbUsers: State<List<DbUser>>,
    private val searchQuery: MutableState<String>,
    private val selectedReviewForView: MutableState<Review?>,
) : @Composable ColumnScope.() -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start

        ) {
            // Anonymous reviews never look up the user. A userId with no match in the current user
            // list shows as "Unknown".
            val userName = if (!review.isAnonymous) {
                allDbUsers.value.find { it.id == review.userId }?.let { "${it.firstName} ${it.lastName}" } ?: "Unknown"
            } else {
                "Anonymous"
            }

            // Row 1: Username + View link
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFFFDF7A)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "👤",
                            fontSize = 18.sp
                        )
                    }

                    Spacer(modifier = Modifier.width(12.dp))

                    // The highlight also applies to the "Anonymous" and "Unknown" placeholders.
                    Text(
                        text = highlightSearchText(userName, searchQuery.value),
                        color = Color.Black,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Text(
                    text = "View",
                    color = Color.Gray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        // Only records this review in the shared selection state; whatever
                        // observes selectedReviewForView decides what to show.
                        selectedReviewForView.value = review
                    }
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Row 2: Rating stars
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Rating: ", color = Color.Gray, fontSize = 12.sp)
                Spacer(modifier = Modifier.width(4.dp))
                // Shows filled stars then empty ones, five in all, so rating 3 gives "★★★☆☆". The
                // rating must stay within 0..5, because repeat throws on a negative count.
                Text(
                    "★".repeat(review.rating) + "☆".repeat(5 - review.rating),
                    color = Color(0xFFFFB300),
                    fontSize = 14.sp
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // Keeps only the part before "T", so "yyyy-MM-ddThh:mm:ss" shows as "yyyy-MM-dd".
            // Strings shorter than 10 characters, or with no "T", are shown unchanged.
            val reviewedDate = if (review.createdAt.length >= 10) {
                 review.createdAt.substringBefore("T")
            } else {
                review.createdAt
            }
            Text("Reviewed on $reviewedDate", color = Color.Gray, fontSize = 12.sp)

            Spacer(modifier = Modifier.height(4.dp))
            Text(buildAnnotatedString {
                append("Service: ")
                append(highlightSearchText(review.service, searchQuery.value))
            }, color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

            Spacer(modifier = Modifier.height(4.dp))
            Text(buildAnnotatedString {
                append("Transaction ID: ")
                // A sale code takes priority over an appointment code. The "N/A" placeholder goes
                // through the search highlight like any real code.
                append(highlightSearchText(review.sale?.saleCode ?: review.appointment?.appointmentCode ?: "N/A", searchQuery.value))
            }, color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

            Spacer(modifier = Modifier.height(12.dp))

            // Comment
            Text(
                highlightSearchText(review.comment ?: "(No comment left)", searchQuery.value),
                color = Color.Black,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )

        }
    }
}
