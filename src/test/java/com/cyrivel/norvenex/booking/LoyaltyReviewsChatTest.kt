/*
 * Runs MainActivity as the seeded customer, logged in through the UI before each test, to check
 * the loyalty card, the reviews screen and the chat assistant. Text helpers match by substring,
 * and reviews queries the Review table by comment so each UI change can be checked against the
 * stored row. The review test depends on order: it submits, edits and then deletes one comment
 * stamped with nanoTime, and each step relies on the row the previous step left behind.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrivel.norvenex.MainActivity
import com.cyrivel.norvenex.loginThroughUi
import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Loyalty, reviews and chat as the seeded customer Carla. */
@RunWith(AndroidJUnit4::class)
class LoyaltyReviewsChatTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Substring matching lets a partial text such as " / 10 stars" match the full label.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(text: String) = rule.waitUntil(15_000) { has(text) }
    /**
     * Scrolling first brings buttons below the visible area into view before the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Returns every Review row with exactly this comment; comments carry a nanoTime stamp, so only
     * this run's row can match.
     */
    private fun reviews(comment: String) = runBlocking { supabase.from("Review").select { filter { eq("comment", comment) } }.decodeList<Review>() }

    @Before
    fun login() = loginThroughUi(rule, "carla@norvenex.test", "Carla#2026")

    @Test
    fun loyaltyShowsStarsRewardsAndActivitiesOldestFirst() {
        rule.onNodeWithText("Loyalty").performClick()
        waitText(" / 10 stars")
        // The expected star count is read from the stored loyalty card, so the label is checked
        // against live data rather than a fixed number.
        val card = runBlocking { supabase.from("LoyaltyCard").select { filter { eq("customerId", "a0000000-0000-4000-8000-000000000003") } }.decodeSingle<LoyaltyCard>() }
        rule.onNodeWithText("${card.stars} / 10 stars").assertExists()
        rule.onNodeWithText("5 stickers: Free Hot Towel Shave", substring = true).assertExists()
        rule.onNodeWithText("10 stickers: Free Classic Haircut", substring = true).assertExists()
        // Scrolls until the second activity is composed, so both entries have bounds to compare.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Earned sticker #2", substring = true))
        fun top(t: String) = rule.onNodeWithText(t, substring = true).fetchSemanticsNode().boundsInRoot.top
        // A smaller top is higher on screen, so sticker #1 above #2 means activities are listed
        // oldest first.
        assertTrue(top("Earned sticker #1") < top("Earned sticker #2"))
    }

    @Test
    fun reviewsSearchViewSubmitEditDelete() {
        rule.onNodeWithText("Reviews").performClick()
        rule.onNodeWithText("Search reviews").performTextReplacement("hair color")
        waitText("Love the color")
        assertTrue(!has("The most relaxing shave") && !has("Sharp fade"))
        // The service line is annotated text; its single span must cover only the service name,
        // which is the case-insensitive search highlight.
        val service = rule.onNodeWithText("Service: Hair Color").fetchSemanticsNode().config.getOrNull(SemanticsProperties.Text)!!.first()
        assertEquals("Hair Color", service.spanStyles.single().let { service.text.substring(it.start, it.end) })
        // On Robolectric's small default screen the chat button covers the link, so the click goes through semantics.
        rule.onAllNodesWithText("View").onFirst().performSemanticsAction(SemanticsActions.OnClick)
        // The review detail shows the rating as a word label.
        rule.onNodeWithText("Very Good").assertExists()
        rule.onNodeWithText("Close").performClick()

        val comment = "Neat cut ${System.nanoTime()}"
        click("Write a Review")
        // Stars are picked by test tag, so star4 gives a four-star rating.
        rule.onNodeWithTag("star4").performClick()
        rule.onNodeWithText("Comment").performTextReplacement(comment)
        rule.onNodeWithText("Submit").performClick()
        // Searching by the stamped comment leaves only the new review on screen.
        rule.onNodeWithText("Search reviews").performTextReplacement(comment)
        waitText("You (Carla Mendoza)")
        val row = reviews(comment).single()
        // The stored row must carry the chosen rating, the appointment it was tied to and the
        // service name.
        assertEquals(listOf(4, "cappt00000000000000000001", "Classic Haircut"), listOf(row.rating, row.appointmentId, row.service))

        click("Edit")
        // Editing to two stars must change both the shown label, Fair, and the stored rating of
        // the same row.
        rule.onNodeWithTag("star2").performClick()
        rule.onNodeWithText("Submit").performClick()
        waitText("Fair")
        assertEquals(2, reviews(comment).single().rating)

        click("Delete")
        // Waits for the author label to vanish, then checks the row is gone from the table as
        // well.
        rule.waitUntil(15_000) { !has("You (Carla Mendoza)") }
        assertTrue(reviews(comment).isEmpty())
    }

    @Test
    fun chatAnswersSettingsServicesAndBarbersThenCloses() {
        rule.onNodeWithContentDescription("Chat with Barber").performClick()
        // Each step waits for its text before clicking, because click fails when the node is
        // absent.
        waitText("Opening hours")
        click("Opening hours")
        waitText("We are open every day")
        click("Back to menu")
        waitText("Services & prices")
        click("Services & prices")
        waitText("Classic Haircut — ₱250.00")
        // Free typed text is answered too: a question about barbers returns each barber's working
        // days and hours.
        rule.onNodeWithText("Type a message").performTextReplacement("Who are your barbers?")
        rule.onNodeWithContentDescription("Send").performClick()
        waitText("Marco Reyes: Mon, Tue, Wed, Thu, Fri, Sat 10:00 AM–8:00 PM")
        rule.onNodeWithContentDescription("Close chat").performClick()
        rule.onNodeWithContentDescription("Chat with Barber").assertExists()
        // After closing, the assistant's title must be gone while the chat button remains.
        assertTrue(!has("Clipper House Assistant"))
    }
}
