/*
 * Runs a five-step booking wizard on Compose Navigation. One NavHost maps route strings to
 * screens, and each screen's callbacks first call the shared BookingViewModel and then navigate.
 * The ViewModel's flows are collected once at the top and passed into every route, so any change
 * recomposes whichever destination is showing. Going forward, the schedule step reaches the cart
 * only from the lambda handed to selectTimeSlot, and checkout reaches confirmation only from the
 * onSuccess of confirmAndCheckout. A payment_cancel route, reached by a deep link, shows nothing
 * and only redirects back into the wizard.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navDeepLink

/**
 * Five-step booking wizard; every route repeats WizardHeader with its own currentStep, 1 to 5, and
 * the ViewModel is shared by all of them.
 */
@Composable
fun MainBookingFlow(
    viewModel: BookingViewModel = viewModel { BookingViewModel() },
    customer: Customer?,
    appointments: List<Appointment>,
    onSaveProfile: (String, String, String, () -> Unit, (String) -> Unit) -> Unit,
    onLogoutClick: () -> Unit,
    onBookingComplete: () -> Unit,
    onCancelBooking: () -> Unit
) {
    // The controller is remembered so the back stack survives recomposition. It never leaves this
    // function, so every move between steps happens in the lambdas below.
    val navController = rememberNavController()
    val uiState by viewModel.uiState.collectAsState()
    val barbers by viewModel.barbers.collectAsState()
    val allDbUsers by viewModel.allDbUsers.collectAsState()
    val isLoadingBarbers by viewModel.isLoadingBarbers.collectAsState()
    val services by viewModel.services.collectAsState()
    val isLoadingServices by viewModel.isLoadingServices.collectAsState()
    val afterServicePhotos by viewModel.afterServicePhotos.collectAsState()
    val cartItems by viewModel.cartItems.collectAsState()
    val barberServiceJunction by viewModel.barberServiceJunction.collectAsState()

    // Routes are plain strings, so each navigate and popUpTo call must spell a route exactly as it
    // is declared here.
    NavHost(navController = navController, startDestination = "barber_selection") {
        
        composable("barber_selection") {
            Column(modifier = Modifier.fillMaxSize()) {
                // The header's cart button pushes cart on top of the current step, so from steps 1
                // to 3 the back action from the cart returns to the step it was opened from.
                WizardHeader(
                    currentStep = 1,
                    customer = customer,
                    appointments = appointments,
                    afterServicePhotos = afterServicePhotos,
                    cartItemCount = cartItems.size,
                    onCartClick = { navController.navigate("cart") },
                    onSaveProfile = onSaveProfile,
                    onLogoutClick = onLogoutClick
                )
                // The barber is stored in the ViewModel before navigating, because
                // service_selection reads it back from uiState.selectedBarber and not from a route
                // argument.
                BarberSelectionScreen(
                    barbers = barbers,
                    allDbUsers = allDbUsers,
                    isLoading = isLoadingBarbers,
                    onBarberSelected = { barber ->
                        viewModel.selectBarber(barber)
                        navController.navigate("service_selection")
                    },
                    onCancel = { onCancelBooking() }
                )
            }
        }

        composable("service_selection") {
            Column(modifier = Modifier.fillMaxSize()) {
                WizardHeader(
                    currentStep = 2,
                    customer = customer,
                    appointments = appointments,
                    afterServicePhotos = afterServicePhotos,
                    cartItemCount = cartItems.size,
                    onCartClick = { navController.navigate("cart") },
                    onSaveProfile = onSaveProfile,
                    onLogoutClick = onLogoutClick
                )
                val selectedBarber = uiState.selectedBarber
                // Only services linked to the selected barber (A = barber id, B = service id)
                val filteredServices = remember(services, selectedBarber, barberServiceJunction) {
                    // The list is recomputed only when services, the selected barber or the
                    // junction changes. With no barber or an empty junction, every service is
                    // shown. Example: with junction rows (A=1, B=10) and (A=2, B=11), barber id 1
                    // and services 10, 11 and 12, only service 10 remains.
                    if (selectedBarber != null && barberServiceJunction.isNotEmpty()) {
                        services.filter { service -> barberServiceJunction.any { it.A == selectedBarber.id && it.B == service.id } }
                    } else {
                        services
                    }
                }
                // Back pops to barber_selection. The barber chosen earlier stays in the ViewModel
                // until another one is selected.
                ServiceSelectionScreen(
                    services = filteredServices,
                    isLoading = isLoadingServices,
                    onServiceSelected = { service ->
                        viewModel.selectService(service)
                        navController.navigate("schedule_selection")
                    },
                    onBack = { navController.popBackStack() }
                )
            }
        }

        composable("schedule_selection") {
            Column(modifier = Modifier.fillMaxSize()) {
                WizardHeader(
                    currentStep = 3,
                    customer = customer,
                    appointments = appointments,
                    afterServicePhotos = afterServicePhotos,
                    cartItemCount = cartItems.size,
                    onCartClick = { navController.navigate("cart") },
                    onSaveProfile = onSaveProfile,
                    onLogoutClick = onLogoutClick
                )
                // This screen gets the whole ViewModel rather than collected values, so it reads
                // and loads its own slot data.
                ScheduleSelectionScreen(
                    viewModel = viewModel,
                    onBack = { navController.popBackStack() },
                    onTimeSlotSelected = { timeSlot ->
                        viewModel.selectTimeSlot(timeSlot) {
                            // The cart is opened only if selectTimeSlot invokes this lambda.
                            // Otherwise the user stays on step 3.
                            navController.navigate("cart")
                        }
                    }
                )
            }
        }

        composable("cart") {
            Column(modifier = Modifier.fillMaxSize()) {
                // The cart button does nothing here because the cart is already showing; the same
                // holds at step 5.
                WizardHeader(
                    currentStep = 4,
                    customer = customer,
                    appointments = appointments,
                    afterServicePhotos = afterServicePhotos,
                    cartItemCount = cartItems.size,
                    onCartClick = {},
                    onSaveProfile = onSaveProfile,
                    onLogoutClick = onLogoutClick
                )
                CartScreen(
                    uiState = uiState,
                    cartItems = cartItems,
                    onRemoveCartItem = { item ->
                        viewModel.removeCartItem(item)
                        if (viewModel.cartItems.value.isEmpty()) {
                            // This reads the flow's current value, because the collected cartItems
                            // still holds the list from before the removal until the next
                            // recomposition. An emptied cart returns to whichever destination
                            // opened it.
                            navController.popBackStack()
                        }
                    },
                    onCheckout = { onComplete, onError ->
                        viewModel.confirmAndCheckout(
                            onSuccess = { _ ->
                                onComplete()
                                navController.navigate("confirmation") {
                                    // Clears the wizard, barber_selection included, so back from
                                    // confirmation cannot reach the cart and check out again. The
                                    // sale id is not used here.
                                    popUpTo("barber_selection") { inclusive = true }
                                }
                            },
                            onError = { errorMsg ->
                                onError(errorMsg)
                                println("Booking failed: $errorMsg")
                            }
                        )
                    },
                    onBack = {
                        navController.popBackStack()
                    },
                    onBookAnother = {
                        viewModel.prepareNewBooking()
                        navController.navigate("barber_selection") {
                            // Popping barber_selection inclusively and then navigating to it
                            // leaves a single fresh start screen, which drops every earlier step
                            // and the cart from the stack. prepareNewBooking runs before the
                            // navigation.
                            popUpTo("barber_selection") { inclusive = true }
                        }
                    }
                )
            }
        }

        composable("confirmation") {
            Column(modifier = Modifier.fillMaxSize()) {
                WizardHeader(
                    currentStep = 5,
                    customer = customer,
                    appointments = appointments,
                    afterServicePhotos = afterServicePhotos,
                    cartItemCount = cartItems.size,
                    onCartClick = {},
                    onSaveProfile = onSaveProfile,
                    onLogoutClick = onLogoutClick
                )
                // The booked items shown are the collected cart list, so they follow the
                // ViewModel's cart as it changes.
                ConfirmationScreen(
                    viewModel = viewModel,
                    bookedItems = cartItems,
                    onConfirm = {
                        viewModel.confirmPaymentSuccess {
                            // After checkout the stack holds only confirmation, so popping it
                            // inclusively and pushing barber_selection leaves the start screen
                            // alone. launchSingleTop stops a second copy from stacking if it is
                            // already on top. onBookingComplete runs after the navigation has been
                            // queued.
                            navController.navigate("barber_selection") {
                                popUpTo("confirmation") { inclusive = true }
                                launchSingleTop = true
                            }
                            onBookingComplete()
                        }
                    },
                    onBack = {
                        if (cartItems.isEmpty()) {
                            // With nothing in the cart, back restarts the wizard the same way
                            // onConfirm does, but without calling the ViewModel.
                            navController.navigate("barber_selection") {
                                popUpTo("confirmation") { inclusive = true }
                                launchSingleTop = true
                            }
                        } else {
                            // popBackStack reports whether anything was popped.
                            val success = navController.popBackStack()
                            if (!success) {
                                // When nothing was popped, the cart is pushed instead, so back
                                // still leads to a screen showing the remaining items.
                                navController.navigate("cart") {
                                    popUpTo("barber_selection") { inclusive = true }
                                }
                            }
                        }
                    }
                )
            }
        }

        composable(
            route = "payment_cancel",
            deepLinks = listOf(navDeepLink { uriPattern = "norvenex://payment-cancel" })
        ) {
            // Keyed on Unit, the effect runs once each time this route enters composition. It
            // reads the flow's value directly, which gives the current cart rather than the last
            // collected snapshot.
            LaunchedEffect(Unit) {
                // Payment was cancelled: return to the cart, or restart when it is empty
                if (viewModel.cartItems.value.isEmpty()) {
                    // Inclusive popping gives a single fresh start screen, with no cancelled
                    // destination left beneath it.
                    navController.navigate("barber_selection") {
                        popUpTo("barber_selection") { inclusive = true }
                    }
                } else {
                    navController.navigate("cart") {
                        // Without inclusive, barber_selection stays under the cart, so back from
                        // the cart lands on the first step.
                        popUpTo("barber_selection")
                    }
                }
            }
        }
    }
}
