/*
 * Submits a booking review for the signed-in user, first by HTTP to the reviews API, then by
 * inserting a row into the Review table through the shared supabase client if the request threw or
 * returned neither 200 nor 201. A local success flag carries the HTTP outcome into the fallback,
 * and the HTTP client lives for only the one request. Once either path stores the review,
 * fetchReviews reloads the view model's reviews and then onSuccess runs.
 */
package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.AppConfig
import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.user.UserInfo
import io.github.jan.supabase.postgrest.from
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.HttpStatusCode
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Clock

/**
 * ----- SUBMIT REVIEW -----
 * First attempts to POST to the webapp API endpoint.
 * If it fails, falls back to direct Supabase PostgREST client insert as a robust fallback.
 */
suspend fun BookingViewModel.submitReview(
    comment: String,
    user: UserInfo,
    service: String,
    rating: Int,
    appointmentId: String?,
    saleId: String?,
    isAnonymous: Boolean,
    onSuccess: () -> Unit
) {
    // 16 random characters from A-Z and 0-9
    val randomId = (1..16).map { (('A'..'Z') + ('0'..'9')).random() }.joinToString("")
    // An ISO-8601 instant string, used as both createdAt and updatedAt in the fallback row.
    val now = Clock.System.now().toString()

    var success = false
    // Nullable so the finally block can close the client even if construction or the request
    // throws.
    var client: HttpClient? = null

    try {
        client = HttpClient {
            // Non-2xx responses return normally instead of throwing, so the status check below
            // decides whether the fallback runs.
            expectSuccess = false
        }

        val webappUrl = AppConfig.reviewsApiUrl + "/api/reviews"

        // Fetch access token from active Supabase session
        val session = supabase.auth.currentSessionOrNull()
        val token = session?.accessToken

        val jsonBody = buildJsonObject {
            put("appointmentId", appointmentId)
            put("saleId", saleId)
            put("rating", rating)
            // The API gets a trimmed comment, while the fallback row keeps it untrimmed and stores
            // null for a blank one.
            put("comment", comment.trim())
            put("isAnonymous", isAnonymous)
        }

        val response = client.post(webappUrl) {
            setBody(jsonBody.toString())
            header("Content-Type", "application/json")
            if (token != null) {
                header("Authorization", "Bearer $token")
            }
        }

        println("API response status: ${response.status}")
        // Only 200 or 201 counts; any other status, such as 204 or 401, leaves success false and
        // takes the fallback.
        if (response.status == HttpStatusCode.OK || response.status == HttpStatusCode.Created) {
            success = true
            println("Successfully posted review to webapp API endpoint.")
        } else {
            val bodyText = response.bodyAsText()
            println("API call failed with body: $bodyText")
        }

    } catch (e: Exception) {
        println("Webapp API offline or error. Falling back to direct Supabase database write: ${e.message}")
    } finally {
        client?.close()
    }

    // Fallback directly to Supabase PostgREST
    if (!success) {
        // The random id and timestamp are used only by this row, which starts visible with status
        // PENDING.
        val newReview = ReviewInsert(
            id         = randomId,
            service    = service,
            rating     = rating,
            comment    = comment.ifBlank { null },
            updatedAt  = now,
            createdAt  = now,
            userId     = user.id,
            appointmentId = appointmentId,
            saleId     = saleId,
            isAnonymous= isAnonymous,
            isVisible  = true,
            status     = "PENDING"
        )

        try {
            supabase.from("Review").insert(newReview)
            println("Successfully inserted review directly to Supabase database.")
        } catch (e: Exception) {
            println("SUPABASE INSERT FAILED: ${e.message}")
            e.printStackTrace()
            // Not saved: the success callback is not run
            return
        }
    }

    // Reload state and trigger success callback
    fetchReviews()
    onSuccess()
}
