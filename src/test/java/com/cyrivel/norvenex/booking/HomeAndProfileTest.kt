package com.cyrivel.norvenex.booking

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** J5–J9 through MainActivity, as the seeded customer Carla (J6 as a new customer). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class HomeAndProfileTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun count(text: String, substring: Boolean = false) =
        rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().size
    private fun waitText(vararg texts: String) = rule.waitUntil(20_000) { texts.all { count(it) > 0 } }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun loginAsCarla() {
        loginThroughUi(rule, "carla@norvenex.test", "Carla#2026")
        waitText("Code: APT-C00004")
    }
    private fun openMenu(entry: String) {
        rule.onNodeWithContentDescription("Profile").performClick()
        click(entry)
    }

    @Test
    fun j5_homeShowsServicesDetailRecentAppointmentsAndBookNow() {
        loginAsCarla()
        assertEquals(3, count("₱", substring = true))
        click("Classic Haircut")
        waitText("Cost: ₱250", "Cut, wash and style.")
        click("Okay")
        assertEquals(2, count("Code: APT-", substring = true))
        click("See More")
        waitText("Code: APT-C00002", "See Less")
        click("Book Now")
        rule.waitUntil(10_000) { count("Recent Appointments") == 0 }
        waitText("Barber")
    }

    @Test
    fun j6_editProfileSavesTheNameToUserAndCustomer() {
        val n = System.nanoTime()
        val email = "edit$n@norvenex.test"
        runBlocking {
            supabase.auth.signUpWith(Email) {
                this.email = email
                password = "Edit#2026"
                data = kotlinx.serialization.json.buildJsonObject {
                    put("first_name", "Edna"); put("last_name", "Tester"); put("mobile_number", "09" + "%09d".format(n % 1_000_000_000))
                }
            }
        }
        loginThroughUi(rule, email, "Edit#2026")
        waitText("Recent Appointments")
        openMenu("Edit Profile")
        rule.onNodeWithText("Last Name").performTextReplacement("Ortega$n")
        click("Save")
        rule.waitUntil(20_000) { count("Mobile Number (max 11 digits)") == 0 }
        runBlocking {
            val id = supabase.auth.currentUserOrNull()!!.id
            listOf("User", "Customer").forEach { table ->
                val row = supabase.from(table).select { filter { eq("id", id) } }.decodeSingle<JsonObject>()
                assertEquals("Ortega$n", row["lastName"]?.jsonPrimitive?.content)
            }
        }
        rule.onNodeWithContentDescription("Profile").performClick()
        waitText("Edna Ortega$n")
    }

    @Test
    fun j7_myAppointmentsListsTheCompletedAppointmentWithItsPhoto() {
        loginAsCarla()
        openMenu("My Appointments")
        waitText("APT-C00001", "Barber: Marco Reyes", "Service: Classic Haircut", "Total Price: ₱ 250.00", "Completed",
            "Time: 10:00 AM - 10:30 AM")
        assertEquals(1, rule.onAllNodesWithContentDescription("After-service photo").fetchSemanticsNodes().size)
    }

    @Test
    fun j8_ourServicesListsEveryServiceAndAboutUsShowsLocationAndLinks() {
        loginAsCarla()
        openMenu("Our Services\uFE0F")
        waitText("Kids Haircut", "Hot Towel Shave", "Book Now!")
        click("Book Now!")
        openMenu("About Us\uFE0F")
        waitText("Location", "Follow Us")
        listOf("Facebook", "TikTok", "Instagram").forEach { rule.onNodeWithContentDescription(it).assertExists() }
    }

    @Test
    fun j9_contactUsWritesAMessageRow() {
        loginAsCarla()
        openMenu("Contact Us")
        val message = "Do you open on holidays? ${System.nanoTime()}"
        rule.onNodeWithText("Enter Your Name").performTextReplacement("Carla Mendoza")
        rule.onNodeWithText("Enter Your Email").performTextReplacement("carla@norvenex.test")
        rule.onNodeWithText("Enter Your Message").performTextReplacement(message)
        click("Send")
        waitText("Thank you! Your message has been sent.")
        val rows = runBlocking {
            supabase.from("ContactUsMessages").select { filter { eq("message", message) } }.decodeList<JsonObject>()
        }
        assertEquals("carla@norvenex.test", rows.single()["email"]?.jsonPrimitive?.content)
    }
}
