package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.postgrest.from
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlin.time.Clock

suspend fun BookingViewModel.sendContactMessage(
    name: String,
    email: String,
    message: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        val idCharset = ('a'..'z') + ('0'..'9')
        // The id is "c" plus 24 characters drawn from 36 lowercase letters and digits, 25
        // characters in all.
        val generatedId = "c" + (1..24).map { idCharset.random() }.joinToString("")

        supabase
            .from("ContactUsMessages")
            .insert(
                buildJsonObject {
                    put("id", JsonPrimitive(generatedId))
                    put("name", JsonPrimitive(name))
                    put("email", JsonPrimitive(email))
                    put("message", JsonPrimitive(message))
                    put("createdAt", JsonPrimitive(Clock.System.now().toString()))
                }
            )

        // Runs only after the insert returns without throwing.
        onSuccess()
    } catch (e: Exception) {
        e.printStackTrace()
        // Exceptions without a message get a fixed fallback text.
        onError(e.message ?: "Failed to send message")
    }
}
