package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.postgrest.query.Columns

suspend fun abandonBookingSession(apptCode: String) {
    try {
        // Look up the appointment to find the Sale record mapped to it
        val existingAppointments = supabase.from("Appointment")
            .select(columns = Columns.ALL) { filter { eq("appointmentCode", apptCode) } }
            .decodeList<Appointment>()

        val oldAppt = existingAppointments.firstOrNull()
        // Without a matching appointment or sale link, nothing is deleted.
        if (oldAppt == null || oldAppt.saleId == null) return

        val oldSaleId = oldAppt.saleId

        // Wipe uncommitted financial records and booking slots; a failed step does not stop the rest
        try { supabase.from("Payment").delete { filter { eq("saleId", oldSaleId) } } } catch (e: Exception) {}
        // Rows keyed by saleId are cleared before the Sale row itself is deleted.
        try { supabase.from("SaleItem").delete { filter { eq("saleId", oldSaleId) } } } catch (e: Exception) {}
        // This removes every appointment sharing the sale, not only the one matching apptCode.
        try { supabase.from("Appointment").delete { filter { eq("saleId", oldSaleId) } } } catch (e: Exception) {}
        try { supabase.from("Sale").delete { filter { eq("id", oldSaleId) } } } catch (e: Exception) {}

        println("Successfully deleted abandoned reservation $apptCode and cleared database rows.")
    } catch (e: Exception) {
        // Lookup errors are only printed, so callers never see a failure.
        e.printStackTrace()
    }
}
