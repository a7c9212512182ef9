package com.cyrivel.norvenex

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrivel.norvenex.booking.Customer
import com.cyrivel.norvenex.booking.DbUser
import com.cyrivel.norvenex.booking.Role
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Register, log in with remember me, and log out, through MainActivity. */
@RunWith(AndroidJUnit4::class)
class AuthFlowTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun waitText(vararg texts: String) = rule.waitUntil(20_000) {
        texts.all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)
    private fun submit(label: String) = rule.onNode(hasText(label) and hasClickAction()).performScrollTo().performClick()
    private fun login(email: String, password: String, remember: Boolean = false) {
        rule.onNodeWithText("Login").performClick()
        type("Email", email)
        type("Password", password)
        if (remember) rule.onNodeWithText("Remember me").performScrollTo().performClick()
        submit("Login")
    }

    @Test
    fun registerCreatesUserAndCustomer() {
        val n = System.nanoTime()
        val (email, mobile) = "reg$n@norvenex.test" to "09" + "%09d".format(n % 1_000_000_000)
        rule.onNodeWithText("Register").performClick()
        listOf("First Name" to "Rico", "Last Name" to "Tester", "Email" to email, "Mobile Number" to mobile,
            "Password" to "Rico#2026", "Confirm Password" to "Rico#2026").forEach { (label, value) -> type(label, value) }
        submit("Register")
        waitText("Verify Your Email")
        runBlocking {
            val user = supabase.from("User").select { filter { eq("email", email) } }.decodeSingle<DbUser>()
            assertEquals(Role.CUSTOMER, user.role)
            val customer = supabase.from("Customer").select { filter { eq("userId", user.id) } }.decodeSingle<Customer>()
            assertEquals(mobile to "Rico", customer.mobileNumber to customer.firstName)
        }
        rule.onNodeWithText("Continue to Login").performClick()
        rule.onNodeWithText("Welcome back").assertExists()
    }

    @Test
    fun wrongPasswordThenRoleRouting() {
        login("owner@norvenex.test", "Wrong#2026")
        waitText("Invalid email or password.")
        type("Password", "Owner#2026")
        submit("Login")
        waitText("Owner Dashboard")
        rule.onNodeWithText("Log out").performClick()
        waitText("Register")
        login("barber@norvenex.test", "Barber#2026")
        waitText("Barber Dashboard")
    }

    @Test
    fun rememberMeLogOutSavedLogin() {
        installTestKeyStore()
        val (email, password) = "dan@norvenex.test" to "Dan#2026"
        login(email, password, remember = true)
        waitText("Home", "Book")
        val (emails, savedPassword, last) = listOf("saved_emails", "saved_pwd_$email", "last_logged_in_email")
            .map { appSettings(rule.activity).getString(it, "") }
        assertEquals(listOf(email, email), listOf(emails, last))
        assertFalse(savedPassword.isEmpty() || password in savedPassword)
        rule.onNodeWithContentDescription("Profile").performClick()
        rule.onNodeWithText("Log out").performClick()
        waitText("Register")
        assertNull(supabase.auth.currentSessionOrNull())
        rule.onNodeWithText("Login").performClick()
        rule.onNodeWithText("Remember me").assertIsOn()
        type("Email", ""); type("Password", "")
        rule.onNodeWithTag("savedEmail:$email").performScrollTo().performClick()
        submit("Login")
        waitText("Home", "Book")
    }
}
