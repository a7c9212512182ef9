/*
 * Tests submitAuthForm by building every Compose state holder it takes, running it to completion,
 * and comparing one pipe-joined string of the message, the email-taken flag, the verification flag
 * and the loading flag. The registration cases check that each bad field yields its own message
 * and ends loading. The taken-email case depends on a stored User row for carla's address. The
 * login case seeds saved-credential keys in settings and checks which ones remain afterward.
 */
package com.cyrivel.norvenex

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.russhwolf.settings.Settings
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** submitAuthForm's branches, called directly. */
@RunWith(AndroidJUnit4::class)
class SubmitAuthFormTest {
    /**
     * Passed to every submit call, so the code under test reads and writes the same store that the
     * assertions inspect.
     */
    private val settings = appSettings(ApplicationProvider.getApplicationContext())

    /**
     * The defaults make a valid registration, so each case overrides one argument to reach one
     * branch. The nanoTime email keeps default addresses unique, and confirm defaults to password
     * so the two match unless overridden.
     */
    private class Form(
        login: Boolean = false, first: String = "Ana", last: String = "Cruz",
        email: String = "ana${System.nanoTime()}@norvenex.test", mobile: String = "09990001111",
        password: String = "Secret#2026", confirm: String = password, remember: Boolean = false
    ) {
        val isLoginMode = mutableStateOf(login); val email = mutableStateOf(email); val password = mutableStateOf(password)
        val remember = mutableStateOf(remember); val first = mutableStateOf(first); val last = mutableStateOf(last)
        // isLoading starts true, so a false in outcome shows that submitAuthForm cleared it.
        val mobile = mutableStateOf(mobile); val message = mutableStateOf(""); val isLoading = mutableStateOf(true)
        val confirm = mutableStateOf(confirm); val emailExists = mutableStateOf(false); val verification = mutableStateOf(false)
        // Set only through the success callback passed in submit.
        var succeeded = false
        // Joins four values so that one assertEquals checks them all, for example "Email is
        // required.|false|false|false".
        fun outcome() = "${message.value}|${emailExists.value}|${verification.value}|${isLoading.value}"

        // apply returns the Form, so a call chains into outcome() or succeeded. runBlocking waits
        // for the suspend call to finish before any assertion runs.
        fun submit(settings: Settings) = apply {
            runBlocking { submitAuthForm(settings, { succeeded = true }, isLoginMode, email, password, remember, first, last,
                mobile, message, isLoading, confirm, emailExists, verification) }
        }
    }

    @Test
    fun registerValidationMessages() {
        // Whitespace-only values such as "  " and " " are expected to count as missing, and a bad
        // field must leave both flags false.
        listOf(
            Form(first = "  ") to "First name is required.",
            Form(last = "") to "Last name is required.",
            Form(email = " ") to "Email is required.",
            Form(confirm = "Other#2026") to "Passwords do not match.",
            Form(password = "password") to
                "Password must be at least 8 characters and include uppercase, lowercase, number, and symbol.",
            Form(mobile = "0812") to "Mobile number must start with 09 and contain exactly 11 digits."
        ).forEach { (form, expected) -> assertEquals("$expected|false|false|false", form.submit(settings).outcome()) }
    }

    @Test
    fun registerRejectsTakenEmailAndMobile() {
        // The padded, mixed-case address is expected to match the stored carla address. The result
        // is emailExists set with an empty message, rather than an error text.
        assertEquals("|true|false|false", Form(email = "  Carla@Norvenex.test ").submit(settings).outcome())
        // Reads carla's registered mobile number so the next form reuses a taken number.
        // decodeSingle requires exactly one matching row.
        val carlaMobile = runBlocking {
            supabase.from("User").select { filter { eq("email", "carla@norvenex.test") } }
                .decodeSingle<JsonObject>()["mobileNumber"]!!.jsonPrimitive.content
        }
        // The default nanoTime email is unused, so only the mobile duplicate can produce a
        // message.
        assertEquals("Mobile number already exists.|false|false|false", Form(mobile = carlaMobile).submit(settings).outcome())
    }

    @Test
    fun loginWithoutRememberMeForgetsTheEmail() {
        val email = "dan@norvenex.test"
        // Seeds a comma-separated list of two addresses, a saved password and the last-login
        // marker, so the test can see what a login without remember-me removes.
        settings.putString("saved_emails", "other@norvenex.test,$email")
        settings.putString("saved_pwd_$email", "Dan#2026")
        settings.putString("last_logged_in_email", email)
        assertTrue(Form(login = true, email = email, password = "Dan#2026").submit(settings).succeeded)
        // Only dan's address is dropped from the list and the other entry is kept.
        assertEquals("other@norvenex.test", settings.getString("saved_emails", ""))
        assertFalse(settings.hasKey("saved_pwd_$email") || settings.hasKey("last_logged_in_email"))
        // Signs out so the session from this login does not carry into other tests.
        runBlocking { supabase.auth.signOut() }
    }
}
