/*
 * Lists every screen App can show, and App's when covers all six values.
 */
package com.cyrivel.norvenex

enum class AppState {
    LANDING,
    AUTH_LOGIN,
    AUTH_REGISTER,
    BOOKING,
    OWNER_DASHBOARD,
    BARBER_DASHBOARD
}
