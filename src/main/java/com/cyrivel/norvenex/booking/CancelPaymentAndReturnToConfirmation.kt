package com.cyrivel.norvenex.booking

import androidx.navigation.NavHostController

/**
 * Does nothing to navigation if confirmation is not on the back stack.
 */
suspend fun cancelPaymentAndReturnToConfirmation(viewModel: BookingViewModel, navController: NavHostController) {
    viewModel.cancelPayment()
    // Return to the confirmation screen, keeping it on the back stack
    navController.popBackStack("confirmation", false)
}
