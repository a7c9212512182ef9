/*
 * Drives MainActivity under Robolectric through a Compose test rule to check the home feed, the
 * service detail dialogs and each profile menu screen, signing in through the UI at the start of
 * every test. Small helpers count, wait for, click and scroll to nodes by their text, and openMenu
 * taps the Profile icon before picking an entry. Several tests then read Supabase tables directly
 * inside runBlocking to confirm that a UI action wrote the expected row, so they need a reachable,
 * seeded backend.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrivel.norvenex.MainActivity
import com.cyrivel.norvenex.loginThroughUi
import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Home and the profile menu through MainActivity, as the seeded customer Carla (editing the profile as a new customer). */
@RunWith(AndroidJUnit4::class)
class HomeAndProfileTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Counts matching semantics nodes without asserting, so it returns 0 instead of failing when
     * nothing matches; with substring true any text containing the piece counts, as with the peso
     * sign.
     */
    private fun count(text: String, substring: Boolean = false) = rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().size
    /**
     * Polls for up to 20 seconds until every given text has at least one node; waitUntil throws on
     * timeout, which fails the test.
     */
    private fun waitText(vararg texts: String) = rule.waitUntil(20_000) { texts.all { count(it) > 0 } }
    /**
     * onNodeWithText fails when zero or several nodes match, so the text must be unique on screen
     * at the moment of the click.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** Scrolls the last list shown (the open dialog's, else the home feed) to the text; false while it is not there. */
    private fun scrollTo(text: String) = runCatching {
        rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
    }.isSuccess
    /**
     * The entry text must match exactly, including any trailing variation selector in the label.
     */
    private fun openMenu(entry: String) {
        rule.onNodeWithContentDescription("Profile").performClick()
        click(entry)
    }
    private fun loginAsCarla() = loginThroughUi(rule, "carla@norvenex.test", "Carla#2026")

    /** A tall screen keeps the whole home feed composed (a dialog with a text field never idles under qualifiers). */
    @Test
    @Config(qualifiers = "w360dp-h2000dp")
    fun homeShowsThreeServicesTheirDetailRecentAppointmentsAndBookNow() {
        loginAsCarla()
        waitText("See More")
        // Exactly three nodes contain the peso sign, one per service shown on the tall home feed,
        // so any other priced text on screen would break this count.
        assertEquals(3, count("₱", substring = true))
        // Two appointment codes show before expanding; the wait after See More requires more than
        // these two.
        assertEquals(2, count("Code: APT-", substring = true))
        // Requiring a click action picks the tappable service card instead of another node with
        // the same name.
        rule.onNode(hasText("Classic Haircut") and hasClickAction()).performClick()
        // Both the cost and the description must sit inside the open dialog, not just somewhere on
        // screen.
        rule.onNode(isDialog()).assert(hasAnyDescendant(hasText("Cost: ₱250")) and hasAnyDescendant(hasText("Cut, wash and style.")))
        click("Okay")
        click("See More")
        rule.waitUntil(5_000) { count("Code: APT-", substring = true) > 2 }
        // See Less sits below the expanded list, so it is scrolled into view before it is clicked.
        assertTrue(scrollTo("See Less"))
        click("See Less")
        click("Book Now")
        // Book Now must leave the home feed: the Recent Appointments heading disappears and a
        // Barber label appears.
        rule.waitUntil(10_000) { count("Recent Appointments") == 0 && count("Barber") > 0 }
    }

    @Test
    fun serviceDetailShowsWithTheBannerScrolledAway() {
        loginAsCarla()
        waitText("Welcome!")
        // Scrolling the first scrollable list to index 3 takes the banner out of composition, so
        // Welcome! no longer exists in the tree at all.
        rule.onAllNodes(hasScrollToIndexAction()).onFirst().performScrollToIndex(3)
        rule.onNodeWithText("Welcome!").assertDoesNotExist()
        // onLast takes the last clickable priced node, which must still open a detail dialog while
        // the banner is gone.
        rule.onAllNodes(hasText("₱", substring = true) and hasClickAction()).onLast().performClick()
        rule.onNode(isDialog()).assert(hasAnyDescendant(hasText("Okay")))
    }

    @Test
    fun editProfileSavesTheNameToUserAndCustomer() {
        // nanoTime makes the email, the mobile number and the new last name unique per run, so
        // reruns do not collide with earlier rows.
        val n = System.nanoTime()
        val email = "edit$n@norvenex.test"
        runBlocking {
            supabase.auth.signUpWith(Email) {
                this.email = email
                password = "Edit#2026"
                data = buildJsonObject {
                    // The mobile number is 09 followed by the last nine digits of n, zero-padded;
                    // for n = 1234 it reads 09000001234, eleven digits.
                    put("first_name", "Edna"); put("last_name", "Tester"); put("mobile_number", "09" + "%09d".format(n % 1_000_000_000))
                }
            }
        }
        loginThroughUi(rule, email, "Edit#2026")
        rule.onNodeWithContentDescription("Profile").performClick()
        // The profile menu shows the first and last name from the signup metadata joined by a
        // space.
        waitText("Edna Tester")
        click("Edit Profile")
        rule.onNodeWithText("Last Name").performTextReplacement("Ortega$n")
        rule.onNodeWithText("Save").performScrollTo().performClick()
        // Saving is treated as done once the edit form's mobile number label is gone from the
        // screen.
        rule.waitUntil(20_000) { count("Mobile Number (max 11 digits)") == 0 }
        runBlocking {
            // The double bang fails the test at once if the client holds no signed-in session.
            val id = supabase.auth.currentUserOrNull()!!.id
            // The same new last name must be stored in both the User and Customer rows under the
            // signed-in id.
            listOf("User", "Customer").forEach { table ->
                val row = supabase.from(table).select { filter { eq("id", id) } }.decodeSingle<JsonObject>()
                assertEquals("Ortega$n", row["lastName"]?.jsonPrimitive?.content)
            }
        }
        rule.onNodeWithContentDescription("Profile").performClick()
        waitText("Edna Ortega$n")
    }

    @Test
    fun myAppointmentsShowsTheCompletedAppointmentWithItsPhoto() {
        loginAsCarla()
        openMenu("My Appointments")
        // The list fills asynchronously, so scrollTo is polled until the appointment code can be
        // reached.
        rule.waitUntil(20_000) { scrollTo("APT-00001") }
        // Every field is checked on a sibling of the code node, so all of them must belong to the
        // same appointment entry; status and photo sit deeper inside sibling containers.
        rule.onNode(
            hasText("APT-00001") and hasAnySibling(hasText("Barber: Marco Reyes")) and hasAnySibling(hasText("Service: Classic Haircut")) and
                hasAnySibling(hasText("Total Price: ₱ 250.00")) and hasAnySibling(hasText("Time: 10:00 AM - 10:30 AM")) and
                hasAnySibling(hasAnyDescendant(hasText("Completed"))) and hasAnySibling(hasAnyDescendant(hasContentDescription("After-service photo")))
        ).assertExists()
    }

    @Test
    fun ourServicesListsEveryServiceAndAboutUsShowsLocationAndLinks() {
        loginAsCarla()
        // The label carries a trailing U+FE0F variation selector, which the exact text match has
        // to include.
        openMenu("Our Services\uFE0F")
        rule.waitUntil(20_000) { scrollTo("Classic Haircut") }
        // Each remaining service must be reachable by scrolling the same list.
        listOf("Hair Color", "Haircut & Beard Trim", "Hot Towel Shave", "Kids Haircut").forEach { assertTrue(scrollTo(it)) }
        click("Book Now!")
        openMenu("About Us\uFE0F")
        // The location is one text node with line breaks between its three lines.
        waitText("Location", "Suite 100, Example Plaza\n123 Sample Street\nExample City", "Follow Us")
        listOf("Facebook", "TikTok", "Instagram").forEach { rule.onNodeWithContentDescription(it).assertExists() }
    }

    @Test
    fun contactUsWritesAMessageRow() {
        loginAsCarla()
        openMenu("Contact Us")
        // The nanoTime suffix lets the query below find only this run's message row.
        val message = "Do you open on holidays? ${System.nanoTime()}"
        rule.onNodeWithText("Enter Your Name").performTextReplacement("Carla Mendoza")
        rule.onNodeWithText("Enter Your Email").performTextReplacement("carla@norvenex.test")
        rule.onNodeWithText("Enter Your Message").performTextReplacement(message)
        rule.onNodeWithText("Send").performScrollTo().performClick()
        waitText("Thank you! Your message has been sent.")
        val rows = runBlocking {
            supabase.from("ContactUsMessages").select { filter { eq("message", message) } }.decodeList<JsonObject>()
        }
        // single throws unless exactly one stored row carries this message.
        assertEquals("carla@norvenex.test", rows.single()["email"]?.jsonPrimitive?.content)
    }
}
