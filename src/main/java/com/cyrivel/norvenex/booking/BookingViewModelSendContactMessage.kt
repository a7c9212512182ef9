/*
 * Inserts one row into ContactUsMessages with an id and a creation time set on the client, and
 * reports the outcome through callbacks instead of a return value.
 */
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
        // The id is generated here so the row is complete in a single insert.
        val generatedId = newRowId()

        supabase
            .from("ContactUsMessages")
            .insert(
                buildJsonObject {
                    put("id", JsonPrimitive(generatedId))
                    put("name", JsonPrimitive(name))
                    put("email", JsonPrimitive(email))
                    put("message", JsonPrimitive(message))
                    // Instant.toString gives an ISO-8601 UTC timestamp.
                    put("createdAt", JsonPrimitive(Clock.System.now().toString()))
                }
            )

        // Runs only after the insert returns without throwing.
        onSuccess()
    } catch (e: Exception) {
        // The stack trace goes to standard error before the callback runs.
        e.printStackTrace()
        // Exceptions without a message get a fixed fallback text.
        onError(e.message ?: "Failed to send message")
    }
}
