package com.cyrivel.norvenex

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.runBlocking
import java.net.HttpURLConnection
import java.net.URI

/** Signs in through the app's own client, outside the UI. */
fun signIn(email: String, password: String) = runBlocking {
    supabase.auth.signInWith(Email) {
        this.email = email
        this.password = password
    }
}

/** From the landing screen, logs in through the auth form and waits until the form is left. */
fun loginThroughUi(rule: AndroidComposeTestRule<*, *>, email: String, password: String) {
    rule.onNodeWithText("Login").performClick()
    rule.onNodeWithText("Email").performTextReplacement(email)
    rule.onNodeWithText("Password").performTextReplacement(password)
    rule.onNode(hasText("Login") and hasClickAction()).performClick()
    rule.waitUntil(20_000) { rule.onAllNodesWithText("Welcome back").fetchSemanticsNodes().isEmpty() }
}

/** The test's own call to the payment stand-in: settles a checkout session as paid, failed or expired. */
fun settleCheckout(sessionId: String, status: String) {
    val connection = URI("${AppConfig.paymentApiUrl}/test/checkout_sessions/$sessionId/settle").toURL()
        .openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.outputStream.use { it.write("""{"status":"$status"}""".toByteArray()) }
    check(connection.responseCode in 200..299) { "settle failed: ${connection.responseCode}" }
}
