/*
 * Submits a login or sign-up form through Supabase auth, reading inputs from and writing results
 * to Compose MutableState holders that the caller owns. In login mode it signs in, updates the
 * remembered-account entries in Settings, then calls onAuthSuccess. In sign-up mode it validates
 * the fields in a fixed order and stops at the first failure. It then checks the User table for a
 * duplicate email and then a duplicate mobile number, and finally registers the user with profile
 * metadata. Errors become text in message, and the finally block clears isLoading on every exit.
 */
package com.cyrivel.norvenex

import androidx.compose.runtime.MutableState
import com.russhwolf.settings.Settings
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun submitAuthForm(
    settings: Settings,
    onAuthSuccess: () -> Unit,
    isLoginMode: MutableState<Boolean>,
    emailInput: MutableState<String>,
    passwordInput: MutableState<String>,
    rememberMe: MutableState<Boolean>,
    firstNameInput: MutableState<String>,
    lastNameInput: MutableState<String>,
    mobileInput: MutableState<String>,
    message: MutableState<String>,
    isLoading: MutableState<Boolean>,
    confirmPasswordInput: MutableState<String>,
    showEmailExistsModal: MutableState<Boolean>,
    showVerificationModal: MutableState<Boolean>
) {
        try {
            if (isLoginMode.value) {
                supabase.auth.signInWith(Email) {
                    email = emailInput.value
                    password = passwordInput.value
                }
                // saved_emails holds emails joined by commas; splitting an empty value gives one
                // blank entry, which the filter drops, and the Set keeps each email only once.
                val currentEmailsRaw = settings.getString("saved_emails", "")
                val currentEmails =
                    currentEmailsRaw.split(",").filter { it.isNotBlank() }.toMutableSet()

                if (rememberMe.value) {
                    currentEmails.add(emailInput.value)
                    settings.putString("saved_emails", currentEmails.joinToString(","))
                    // The password is stored per account under a key that includes the email, so
                    // each remembered email has its own entry.
                    settings.putString("saved_pwd_${emailInput.value}", encryptSavedPassword(passwordInput.value))
                    settings.putString("last_logged_in_email", emailInput.value)
                } else {
                    currentEmails.remove(emailInput.value)
                    settings.putString("saved_emails", currentEmails.joinToString(","))
                    settings.remove("saved_pwd_${emailInput.value}")
                    // last_logged_in_email is removed only when it names this account, so another
                    // remembered account stays the last login.
                    if (settings.getString("last_logged_in_email", "") == emailInput.value)

                        settings.remove("last_logged_in_email")
                }

                onAuthSuccess()
                return
            }

            val firstName = firstNameInput.value.trim()
            val lastName = lastNameInput.value.trim()
            // The email is trimmed and lowercased for both the duplicate lookup and sign-up, while
            // login above sends the raw input.
            val email = emailInput.value.trim().lowercase()
            val password = passwordInput.value
            // Every non-digit is stripped, so "0917-123-4567" becomes "09171234567" before
            // validation and storage.
            val mobile =
                Regex("\\D").replace(mobileInput.value, "")

            if (firstName.isEmpty()) {
                message.value =
                    "First name is required."
                isLoading.value = false
                return
            }

            if (lastName.isEmpty()) {

                message.value =
                    "Last name is required."
                isLoading.value = false
                return
            }

            if (email.isEmpty()) {

                message.value =
                    "Email is required."
                isLoading.value = false
                return
            }

            if (password != confirmPasswordInput.value) {

                message.value =
                    "Passwords do not match."
                isLoading.value = false
                return
            }


            // A symbol is any character that is neither a letter nor a digit, spaces included;
            // "Abcdefg1!" passes, while "abcdefg1!" fails for lacking an uppercase letter.
            val strongPassword =
                password.length >= 8 &&
                        password.any(Char::isLowerCase) &&
                        password.any(Char::isUpperCase) &&
                        password.any(Char::isDigit) &&
                        password.any { !it.isLetterOrDigit() }


            if (!strongPassword) {

                message.value =
                    "Password must be at least 8 characters and include " +
                            "uppercase, lowercase, number, and symbol."
                isLoading.value = false

                return
            }

            // This checks the digits left after stripping: "09171234567" passes, while
            // "+639171234567" becomes "639171234567" and fails.
            val mobileValid =
                mobile.length == 11 &&
                        mobile.startsWith("09")


            if (!mobileValid) {

                message.value =
                    "Mobile number must start with 09 and contain exactly 11 digits."
                isLoading.value = false

                return
            }

            // An empty JSON array means no matching row; a failed lookup counts as "not found".
            val emailExists = try {
                val response =
                    supabase.from("User").select {
                        filter {
                            eq("email", email)
                        }
                    }

                response.data != "[]"

            } catch (e: Exception) {
                false
            }

            // A duplicate email opens a dedicated modal instead of setting message text.
            if (emailExists) {
                showEmailExistsModal.value = true
                isLoading.value = false
                return
            }

            val mobileExists = try {
                val response =
                    supabase.from("User").select {
                        filter {
                            eq("mobileNumber", mobile)
                        }
                    }

                response.data != "[]"

            } catch (e: Exception) {
                false
            }

            if (mobileExists) {

                message.value =
                    "Mobile number already exists."

                isLoading.value = false

                return
            }

            // The profile fields travel as sign-up user metadata under snake_case keys, and the
            // mobile value is the digit-only form.
            supabase.auth.signUpWith(Email) {
                this.email = email
                this.password = password

                data = buildJsonObject {
                    put("first_name", firstName)
                    put("last_name", lastName)
                    put("mobile_number", mobile)
                }
            }
            // Sign-up does not call onAuthSuccess; it only raises the verification modal.
            showVerificationModal.value = true
        } catch (e: Exception) {
            // Any exception not caught by the inner lookups ends up here, including a sign-in or
            // sign-up rejection, and it is mapped to a generic message chosen by the current mode.
            message.value =
                if (isLoginMode.value)
                    "Invalid email or password."
                else
                    "Unable to create your account. Please try again."
        } finally {
            // This also runs after each early return inside try, so isLoading is cleared even
            // where a branch already cleared it.
            isLoading.value = false
        }

}
