package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.supabase

import io.github.jan.supabase.postgrest.from

// Método para actualizar los horarios de trabajo de un barbero
suspend fun BookingViewModel.updateBarberSchedule(
    newSchedules: List<BarberSchedule>,
    barberId: String,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    // An empty list clears the barber's schedules; if an insert fails, the delete and earlier
    // inserts stay applied and onError is told.
    try {
        // Primero, eliminar horarios existentes para el barbero
        supabase.from("BarberSchedule")
            .delete {
                filter {
                    eq("barberId", barberId)
                }
            }
        // Insertar los nuevos horarios
        newSchedules.forEach { schedule ->
            supabase.from("BarberSchedule").insert(schedule)
        }
        fetchBarberSchedules()
        onSuccess()
    } catch (e: Exception) {
        // onSuccess is skipped on failure; onError reports it.
        e.printStackTrace()
        onError(e.message ?: "Failed to update schedule")
    }
}
