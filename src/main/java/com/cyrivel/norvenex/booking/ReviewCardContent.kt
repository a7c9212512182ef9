/*
 * Renders the body of a review card in two variants, and supplies the text helpers both use. The
 * ReviewCardContent class is itself a composable lambda over ColumnScope. It reads the users, the
 * query and a selection state that it holds, and it writes the tapped review into that selection
 * state. The top-level ReviewCardContent function instead takes a plain user list, the viewer's
 * id, a query supplier and a callback, and it adds the barber, author marking and a rating label.
 * Both variants pass each searchable string through highlightSearchText, and getRatingLabel turns
 * a rating into the second variant's label.
 */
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements a composable function type, so an instance can be passed wherever content taking a
 * ColumnScope is expected. Its users list and query are State values read during composition, so
 * changes to either recompose the card.
 */
class ReviewCardContent(
    private val review: Review,
    private val allDbUsers: State<List<DbUser>>,
    private val searchQuery: MutableState<String>,
    private val selectedReviewForView: MutableState<Review?>,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start

        ) {
            // Anonymous reviews skip the lookup. Otherwise the author is matched by id in the
            // current users list, and a missing match shows "Unknown".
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

                    // The name goes through highlighting, so a query matching part of a user's
                    // name marks that part in the header.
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
                        // Tapping View stores this review in the shared selection state. Apart
                        // from drawing, this is the card's only effect.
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
                // The rating must lie in 0 to 5, because String.repeat throws on a negative count.
                // A rating of 3 gives three filled stars followed by two empty ones.
                Text(
                    "★".repeat(review.rating) + "☆".repeat(5 - review.rating),
                    color = Color(0xFFFFB300),
                    fontSize = 14.sp
                )
            }

            Spacer(modifier = Modifier.height(4.dp))

            // A timestamp of ten or more characters is cut at the first "T", keeping the part
            // before it. substringBefore returns the whole string when there is no "T", and
            // shorter values are shown unchanged.
            val reviewedDate = if (review.createdAt.length >= 10) {
                 review.createdAt.substringBefore("T")
            } else {
                review.createdAt
            }
            Text("Reviewed on $reviewedDate", color = Color.Gray, fontSize = 12.sp)

            Spacer(modifier = Modifier.height(4.dp))
            // Only the value is highlighted. The "Service: " prefix is appended plainly, so a
            // query matching the label itself marks nothing.
            Text(buildAnnotatedString {
                append("Service: ")
                append(highlightSearchText(review.service, searchQuery.value))
            }, color = Color.Gray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)

            Spacer(modifier = Modifier.height(4.dp))
            Text(buildAnnotatedString {
                append("Transaction ID: ")
                // The sale code takes precedence over the appointment code. When neither exists,
                // "N/A" is shown and can still be highlighted.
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

// Content of a single review card in the reviews list.
@Composable
internal fun ReviewCardContent(
    allUsers: List<DbUser>,
    review: Review,
    currentUserId: String,
    searchQuery: () -> String,
    onReviewSelected: (Review?) -> Unit
) {
    Column(
        modifier = Modifier
            .padding(16.dp)
    ) {
        // A user id with no match in allUsers yields the name "Unknown", even for the viewer's own
        // review.
        val user = allUsers.find { it.id == review.userId }
        val fullName = user?.let { "${it.firstName} ${it.lastName}" } ?: "Unknown"
        val name = if (review.isAnonymous) "Anonymous" else fullName

        // Authorship is decided only by comparing the review's user id with the id passed in for
        // the viewer.
        val isAuthor = review.userId == currentUserId

        // Anonymity is checked before authorship, so the viewer's own anonymous review still reads
        // "Anonymous". An author whose record is missing reads "You (Unknown)".
        val displayName = if (review.isAnonymous) {
            "Anonymous"
        } else if (isAuthor) {
            "You ($name)"
        } else {
            name
        }

        // The appointment's barber is preferred over the sale's. An empty string means no barber
        // and hides the Barber line below.
        val barberName = when {
            review.appointment != null && review.appointment.barber != null -> {
                val barber = review.appointment.barber
                "${barber.firstName} ${barber.lastName}"
            }
            review.sale != null && review.sale.barber != null -> {
                val barber = review.sale.barber
                "${barber.firstName} ${barber.lastName}"
            }
            else -> ""
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the service title the remaining row width, so View stays at the
            // right edge even when the title is long.
            Text(
                text = highlightSearchText(review.service, searchQuery()),
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                color = Color.Black,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "View",
                color = Color.Gray,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.clickable {
                    // Selection is handed to the caller rather than stored here; this variant
                    // holds no state of its own.
                    onReviewSelected(review)
                }
            )
        }

        // isNotBlank also hides the line when a barber's first and last names are both blank,
        // since the joined string is then only a space.
        if (barberName.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = buildAnnotatedString {
                    append("Barber: ")
                    append(highlightSearchText(barberName, searchQuery()))
                },
                fontSize = 13.sp,
                color = Color.Gray
            )
        }

        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = buildAnnotatedString {
                append("Display name: ")
                append(highlightSearchText(displayName, searchQuery()))
            },
            fontSize = 13.sp,
            color = Color.DarkGray,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(4.dp))
        // Unlike the class variant, the timestamp is cut at the first "T" whatever its length.
        // Without a "T" it is shown whole.
        Text(
            text = "Reviewed on: ${review.createdAt.substringBefore("T")}",
            fontSize = 12.sp,
            color = Color.Gray
        )

        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = buildAnnotatedString {
                append("Transaction ID: ")
                // Same precedence as the class variant: sale code first, then appointment code,
                // then "N/A".
                val saleCode = review.sale?.saleCode
                    ?: review.appointment?.appointmentCode
                    ?: "N/A"
                append(highlightSearchText(saleCode, searchQuery()))
            },
            fontSize = 12.sp,
            color = Color.Gray,
            fontWeight = FontWeight.SemiBold
        )

        Spacer(modifier = Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // As in the class, repeat throws unless the rating lies in 0 to 5. A rating of 0 gives
            // five empty stars, the label "No Rating" and red text.
            val filledStars = "★".repeat(review.rating)
            val emptyStars = "☆".repeat(5 - review.rating)

            Text(
                text = filledStars + emptyStars,
                color = Color(0xFFFFB300),
                fontSize = 16.sp
            )
            Spacer(modifier = Modifier.width(6.dp))
            Text(
                text = getRatingLabel(review.rating),
                fontSize = 13.sp,
                color = when {
                    // Ratings of 2 or less, including 0, are red. A rating of 3 is amber, and any
                    // higher rating falls to green.
                    review.rating <= 2 -> Color.Red
                    review.rating == 3 -> Color(0xFFFFA000)
                    else -> Color(0xFF2E7D32)
                },
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
        // A null comment is replaced by placeholder text, which is itself run through
        // highlighting.
        Text(
            text = highlightSearchText(
                review.comment ?: "No comment provided.",
                searchQuery()
            ),
            fontSize = 14.sp,
            color = Color.Black,
            lineHeight = 20.sp
        )
    }
}

/** Marks every case-insensitive occurrence of the trimmed query in amber bold; a blank query marks nothing. */
fun highlightSearchText(text: String, query: String): AnnotatedString = buildAnnotatedString {
    // The full text is appended before any styling, so the match indices found below refer
    // directly to positions in the built string.
    append(text)
    val q = query.trim()
    // A query that is empty or only whitespace returns the text with no styles.
    if (q.isEmpty()) return@buildAnnotatedString
    var i = text.indexOf(q, ignoreCase = true)
    while (i >= 0) {
        // The style range's end index is exclusive, so exactly q.length characters are marked.
        addStyle(SpanStyle(background = Color(0xFFFFE082), fontWeight = FontWeight.Bold), i, i + q.length)
        // Searching resumes after the end of each match, so matches never overlap. Take "Haircut
        // and cut" with query " cut": it trims to "cut", so 4 until 7 is marked, then 12 until 15,
        // and the next indexOf returns -1 and ends the loop. In "aaa", the query "aa" marks only 0
        // until 2.
        i = text.indexOf(q, i + q.length, ignoreCase = true)
    }
}

/**
 * Any value outside 1 to 5, such as 0 or a negative number, maps to "No Rating".
 */
fun getRatingLabel(rating: Int): String = when (rating) {
    5 -> "Excellent"
    4 -> "Very Good"
    3 -> "Good"
    2 -> "Fair"
    1 -> "Poor"
    else -> "No Rating"
}
