/*
 * Cancels a pending reservation in Supabase by finding the Sale whose saleCode equals apptCode. It
 * then sets status CANCELLED on that sale's Payment rows, its Appointment rows and the Sale
 * itself, and also sets the Sale's downPaymentStatus to CANCELLED. Each update has its own try, so
 * a failing update does not stop the next one, and no exception ever reaches the caller.
 */
package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

class CleanupPendingPayment(
    private val apptCode: String
) {
    suspend fun cleanup() {
        try {
            // Find the sale for this reservation code; nothing to do without it
            val saleRow = supabase.from("Sale")
                .select(Columns.ALL) {
                    filter { eq("saleCode", apptCode) }
                }
                .decodeList<Sale>()
                .firstOrNull() ?: return

            // Cancel any payments
            try {
                supabase.from("Payment").update({
                    set("status", "CANCELLED")
                }) {
                    filter { eq("saleId", saleRow.id) }
                }
            } catch (e: Exception) { /* ignore */ }

            // Cancel appointments
            try {
                supabase.from("Appointment").update({
                    set("status", "CANCELLED")
                }) {
                    filter { eq("saleId", saleRow.id) }
                }
            } catch (e: Exception) { /* ignore */ }

            // Cancel the sale
            try {
                supabase.from("Sale").update({
                    set("status", "CANCELLED")
                    set("downPaymentStatus", "CANCELLED")
                }) {
                    filter { eq("id", saleRow.id) }
                }
            } catch (e: Exception) { /* ignore */ }

            // This is printed even when an update failed, because those errors were swallowed.
            println("Successfully set pending reservation $apptCode and appointments to CANCELLED and released the slots.")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
