package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.supabase

import io.github.jan.supabase.postgrest.from

// Método para actualizar los horarios de trabajo de un barbero
suspend fun BookingViewModel.updateBarberSchedule(
    newSchedules: List<BarberSchedule>,
    barberId: String,
    onSuccess: () -> Unit
) {
    // An empty list clears the barber's schedules; if an insert fails, the delete and earlier
    // inserts stay applied.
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
        // onSuccess is skipped on failure; nothing else reports it.
        e.printStackTrace()
    }
}
