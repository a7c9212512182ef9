/*
 * Runs the app's navigation as a small state machine: an AppState value picks the screen shown,
 * and each screen's callbacks set the next value. Login and register both route by the role that
 * the shared BookingViewModel reports, and every back or logout goes to LANDING. One view model
 * instance is passed to all screens, so its data is kept when the screen switches.
 */
package com.cyrivel.norvenex

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyrivel.norvenex.booking.BarberDashboardScreen
import com.cyrivel.norvenex.booking.BookingViewModel
import com.cyrivel.norvenex.booking.MainTabScreen
import com.cyrivel.norvenex.booking.OwnerDashboardScreen
import com.cyrivel.norvenex.booking.Role

@Composable
fun App(bookingViewModel: BookingViewModel = viewModel { BookingViewModel() }) {
    // Held with remember, so the value lasts only while this composition does, and a new
    // composition starts again at LANDING.
    var appState by remember { mutableStateOf(AppState.LANDING) }

    MaterialTheme {
        when (appState) {
            AppState.LANDING -> LandingScreen(
                onLogin = { appState = AppState.AUTH_LOGIN },
                onRegister = { appState = AppState.AUTH_REGISTER }
            )
            AppState.AUTH_LOGIN -> AuthScreen(
                isLogin = true,
                onSubmit = {
                    bookingViewModel.fetchCurrentUserAndRole { role ->
                        appState = when (role) {
                            Role.OWNER -> AppState.OWNER_DASHBOARD
                            Role.BARBER -> AppState.BARBER_DASHBOARD
                            else -> AppState.BOOKING
                        }
                    }
                },
                onBack = { appState = AppState.LANDING }
            )
            // Registration ends in the same role lookup and routing as login.
            AppState.AUTH_REGISTER -> AuthScreen(
                isLogin = false,
                onSubmit = {
                    bookingViewModel.fetchCurrentUserAndRole { role ->
                        appState = when (role) {
                            Role.OWNER -> AppState.OWNER_DASHBOARD
                            Role.BARBER -> AppState.BARBER_DASHBOARD
                            else -> AppState.BOOKING
                        }
                    }
                },
                onBack = { appState = AppState.LANDING }
            )
            AppState.BOOKING -> MainTabScreen(
                viewModel = bookingViewModel,
                onLogout = { appState = AppState.LANDING }
            )
            AppState.OWNER_DASHBOARD -> OwnerDashboardScreen(
                viewModel = bookingViewModel,
                onBack = { appState = AppState.LANDING }
            )
            AppState.BARBER_DASHBOARD -> BarberDashboardScreen(
                viewModel = bookingViewModel,
                onBack = { appState = AppState.LANDING }
            )
        }
    }
}
