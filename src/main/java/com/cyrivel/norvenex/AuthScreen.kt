/*
 * Draws the sign-in and sign-up form and keeps every field, flag and dialog switch in remembered
 * MutableState objects. These are handed as they are to submitAuthForm, so whatever that coroutine
 * writes shows up here on recomposition. Saved logins live in the app's Settings as a
 * comma-separated list of emails plus one encrypted password per email, which is decrypted when
 * the login form opens or an entry is chosen. One boolean state picks which fields appear, and
 * switching mode clears the password fields and the error text. Two alert dialogs, raised only
 * from the submit path, lead the user back to login mode.
 */
package com.cyrivel.norvenex

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import kotlinx.coroutines.launch

/** The app's own settings (saved logins), kept in its SharedPreferences. */
fun appSettings(context: Context): Settings =
    SharedPreferencesSettings(context.getSharedPreferences("norvenex_settings", Context.MODE_PRIVATE))

/**
 * Login and registration form; its states are the ones submitAuthForm reads and writes. The login
 * form starts with the last remembered email (and its saved password) and lists the saved emails.
 */
@Composable
fun AuthScreen(isLogin: Boolean, onSubmit: () -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Built once per composition entry, so every recomposition reuses the same
    // SharedPreferences-backed Settings.
    val settings = remember { appSettings(context) }
    val scope = rememberCoroutineScope()
    // Empty when no login was ever recorded; the login form then opens with a blank email.
    val lastEmail = remember { settings.getString("last_logged_in_email", "") }
    // Only the login form restores a password, and only when one is stored for that email and
    // decrypts on this device. A value that fails decryption becomes null, so the field stays
    // empty and Remember me starts unchecked.
    val lastPwd = remember { if (isLogin) settings.getStringOrNull("saved_pwd_$lastEmail")?.let(::decryptSavedPassword) else null }
    // Seeded once from isLogin, because remember keeps the first value; later mode changes go
    // through switchMode, not the parameter.
    val isLoginMode = remember { mutableStateOf(isLogin) }
    val emailInput = remember { mutableStateOf(if (isLogin) lastEmail else "") }
    val passwordInput = remember { mutableStateOf(lastPwd ?: "") }
    val rememberMe = remember { mutableStateOf(lastPwd != null) }
    val firstNameInput = remember { mutableStateOf("") }
    val lastNameInput = remember { mutableStateOf("") }
    val mobileInput = remember { mutableStateOf("") }
    val confirmPasswordInput = remember { mutableStateOf("") }
    // Empty means no error; the red text below is drawn only when this is non-empty.
    val message = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val showEmailExistsModal = remember { mutableStateOf(false) }
    val showVerificationModal = remember { mutableStateOf(false) }
    val login = isLoginMode.value
    // Keyed on the mode, so the list is read again from Settings each time the form returns to
    // login, picking up emails saved in the meantime. Splitting on commas and dropping blanks
    // turns an empty value into an empty list, and a value like "a,,b" into two entries.
    val savedEmails = remember(login) {
        settings.getString("saved_emails", "").split(",").filter { it.isNotBlank() }
    }
    val amber = Color(0xFFFFB300)

    // Keeps the typed email and names so the user can switch forms without retyping them, but
    // clears both password fields and any old error.
    fun switchMode(toLogin: Boolean) {
        isLoginMode.value = toLogin
        message.value = ""
        passwordInput.value = ""
        confirmPasswordInput.value = ""
    }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
        }
        Text(
            if (login) "Welcome back" else "Create your account",
            fontSize = 26.sp, fontWeight = FontWeight.Bold, color = Color.Black
        )
        Text("Northwind Cuts", color = amber, fontWeight = FontWeight.SemiBold)
        Spacer(modifier = Modifier.height(8.dp))
        // Name fields appear only in registration mode; the email field is shared by both forms.
        if (!login) {
            AuthField("First Name", firstNameInput)
            AuthField("Last Name", lastNameInput)
        }
        AuthField("Email", emailInput, KeyboardType.Email)
        // The saved-accounts list shows only in login mode and only when at least one email is
        // stored.
        if (login && savedEmails.isNotEmpty()) {
            Text("Saved accounts", color = Color.Gray, fontSize = 12.sp)
            savedEmails.forEach { saved ->
                Text(
                    saved,
                    color = Color.DarkGray,
                    modifier = Modifier.fillMaxWidth().testTag("savedEmail:$saved").clickable {
                        // Choosing an entry fills email and password together; a password that is
                        // missing or cannot be decrypted leaves the field empty.
                        emailInput.value = saved
                        passwordInput.value = settings.getStringOrNull("saved_pwd_$saved")?.let(::decryptSavedPassword) ?: ""
                        // The checkbox follows whether a password key exists, not whether it
                        // decrypted, so a stored but unreadable password leaves the box checked
                        // with an empty field.
                        rememberMe.value = settings.hasKey("saved_pwd_$saved")
                    }.padding(vertical = 6.dp)
                )
            }
        }
        if (!login) AuthField("Mobile Number", mobileInput, KeyboardType.Phone)
        AuthField("Password", passwordInput, KeyboardType.Password, isPassword = true)
        if (!login) AuthField("Confirm Password", confirmPasswordInput, KeyboardType.Password, isPassword = true)
        if (login) {
            // The whole row is toggleable and the Checkbox has no handler of its own, so a tap
            // anywhere on the row flips the state once and accessibility services see a single
            // checkbox.
            Row(
                modifier = Modifier.toggleable(rememberMe.value, role = Role.Checkbox) { rememberMe.value = it },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = rememberMe.value, onCheckedChange = null,
                    colors = CheckboxDefaults.colors(checkedColor = amber)
                )
                Text("Remember me", modifier = Modifier.padding(start = 8.dp))
            }
        }
        if (message.value.isNotEmpty()) Text(message.value, color = Color.Red, fontSize = 13.sp)
        // Clears the old error and sets loading before launching, so the button disables on this
        // same frame and a second tap cannot start a parallel submit.
        Button(
            onClick = {
                message.value = ""
                isLoading.value = true
                scope.launch {
                    // Receives the live state holders, not their values; its writes to message,
                    // isLoading, isLoginMode or the dialog flags drive this screen directly.
                    submitAuthForm(
                        settings, onSubmit, isLoginMode, emailInput, passwordInput, rememberMe,
                        firstNameInput, lastNameInput, mobileInput, message, isLoading,
                        confirmPasswordInput, showEmailExistsModal, showVerificationModal
                    )
                }
            },
            enabled = !isLoading.value,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = amber, contentColor = Color.Black)
        ) {
            Text(
                if (isLoading.value) "Please wait..." else if (login) "Login" else "Register",
                fontWeight = FontWeight.Bold
            )
        }
        TextButton(onClick = { switchMode(!login) }, modifier = Modifier.fillMaxWidth()) {
            Text(
                if (login) "Don't have an account? Sign up" else "Already have an account? Sign in",
                color = Color.Black
            )
        }
    }

    // Go to Login closes the dialog and switches mode with the email kept; Close only hides it.
    if (showEmailExistsModal.value) {
        AlertDialog(
            onDismissRequest = { showEmailExistsModal.value = false },
            title = { Text("Email Already Registered") },
            text = { Text("An account with this email already exists. Please log in instead.") },
            confirmButton = {
                TextButton(onClick = { showEmailExistsModal.value = false; switchMode(true) }) {
                    Text("Go to Login", color = amber)
                }
            },
            dismissButton = {
                TextButton(onClick = { showEmailExistsModal.value = false }) { Text("Close", color = Color.Gray) }
            }
        )
    }
    // Closing this dialog either way, by button or outside tap, moves the form to login mode; the
    // text reads the email field at display time.
    if (showVerificationModal.value) {
        AlertDialog(
            onDismissRequest = { showVerificationModal.value = false; switchMode(true) },
            title = { Text("Verify Your Email") },
            text = { Text("We sent a verification link to ${emailInput.value}. Verify your email, then log in.") },
            confirmButton = {
                TextButton(onClick = { showVerificationModal.value = false; switchMode(true) }) {
                    Text("Continue to Login", color = amber)
                }
            }
        )
    }
}

/**
 * Single-line field bound straight to a hoisted state: each keystroke overwrites the state value.
 * Password fields are masked only visually, and the stored text stays plain.
 */
@Composable
private fun AuthField(
    label: String,
    state: MutableState<String>,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth()
    )
}
