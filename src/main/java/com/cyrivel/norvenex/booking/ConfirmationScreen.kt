/*
 * Renders the booking confirmation step. It shows either a price summary with a fixed 150
 * downpayment or, while payment is awaited and a checkout URL exists, a full-screen
 * CheckoutWebView. Pressing next creates the sale through confirmAndCheckout and then starts
 * checkout with the new sale id, or reuses the pending sale id held in the view model's ui state.
 * Outcomes reach the screen in two ways: the WebView callbacks, and a LaunchedEffect keyed on the
 * pending sale id that polls checkDownPaymentStatus for failed, cancelled or expired payments. A
 * local toast message reports outcomes and clears itself after three seconds.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Booking Confirmation step.
 * - Shows the booking summary and starts the PayMongo downpayment checkout.
 * - While awaiting payment, shows the hosted checkout page inside a WebView and polls for failed or expired payments.
 */
@Composable
fun ConfirmationScreen(
    viewModel: BookingViewModel,
    bookedItems: List<CartItem>,
    onConfirm: () -> Unit,
    onBack: () -> Unit
) {
    // These collected flows recompose the screen when they change, which switches it between the
    // WebView and the summary.
    val isAwaitingPayment by viewModel.isAwaitingPayment.collectAsState()
    val checkoutUrl by viewModel.checkoutUrl.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    
    // A null value hides the toast overlay. The overlay is drawn only in the summary branch, so a
    // message set while the WebView is shown appears once the summary returns, if its timer has
    // not yet cleared it.
    var toastMessage by remember { mutableStateOf<String?>(null) }

    // The sum is truncated to a whole number after adding, so prices of 199.5 and 100.0 give a
    // total of 299.
    val totalPrice = bookedItems.sumOf { it.service.price }.toInt()
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // The code comes from the first item only. The "ORDER" fallback covers an empty list and feeds
    // the checkout description.
    val appointmentCode = bookedItems.firstOrNull()?.appointmentCode ?: "ORDER"

    // Reset toast
    LaunchedEffect(toastMessage) {
        // The effect is keyed on the message, so a different message restarts the three-second
        // timer. Setting the identical text again does not restart it.
        if (toastMessage != null) {
            delay(3000)
            toastMessage = null
        }
    }

    // Handle auto-navigation if cart is empty
    LaunchedEffect(bookedItems) {
        // With an empty list the screen waits three seconds and then goes back. If the list
        // changes within that time, the key changes and the pending delay is cancelled.
        if (bookedItems.isEmpty()) {
            delay(3000)
            onBack()
        }
    }

    // Poll for payment
    LaunchedEffect(uiState.pendingSaleId) {
        // A new sale id cancels any running loop and starts a fresh one. A null id ends polling
        // without starting a new loop.
        val saleId = uiState.pendingSaleId ?: return@LaunchedEffect
        
        // Poll every 3 seconds, up to 1200 times
        val pollIntervalMs = 3000L
        // At 3000 ms per attempt, 1200 attempts give up to 3,600 seconds, or one hour, of polling.
        val maxAttempts = 1200
        
        var attempt = 0
        while (attempt < maxAttempts) {
            // The delay comes before the check, so the first status request happens three seconds
            // after the sale id appears.
            delay(pollIntervalMs)
            val status = viewModel.checkDownPaymentStatus(saleId)
            
            // Only these exact upper-case and lower-case spellings match. Any other value,
            // including a mixed-case one, keeps the loop running.
            if (status == "FAILED" || status == "failed" || status == "CANCELLED" || status == "cancelled") {
                viewModel.cancelPayment()
                toastMessage = "Payment transaction has failed."
                // Polling never reports success. Confirmation happens only through the WebView's
                // onSuccess callback.
                break
            }

            if (status == "EXPIRED" || status == "expired") {
                viewModel.expirePayment()
                toastMessage = "Your payment session expired. Please try again."
                break
            }

            attempt++
        }
    }

    // Both conditions are required. The null check on checkoutUrl is what the !! below relies on
    // within this composition.
    if (isAwaitingPayment && checkoutUrl != null) {
        // Show the PayMongo checkout page in a WebView
        Box(Modifier.fillMaxSize()) {
            // On success, payment state is reset before onConfirm moves on. Cancel and failure
            // make the same view model call and differ only in the message.
            CheckoutWebView(
                url = checkoutUrl!!,
                modifier = Modifier.fillMaxSize(),
                onSuccess = {
                    viewModel.resetPaymentState()
                    onConfirm()
                },
                onCancel = {
                    viewModel.cancelPayment()
                    toastMessage = "Payment was cancelled. You can try again when ready."
                },
                onFailed = {
                    viewModel.cancelPayment()
                    toastMessage = "Payment failed. Please try again."
                },
                onExpired = {
                    viewModel.expirePayment()
                    toastMessage = "Your payment session expired. Please try again."
                }
            )
        }
    } else {
        Box(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(Color(0xFFE5E5E5))
            ) {
                // weight(1f) gives the scrolling content the height left over, which keeps the
                // footer pinned below it.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)
                ) {
                    Card(
                        shape = RoundedCornerShape(4.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White),
                        modifier = Modifier.fillMaxWidth().border(1.dp, Color.Gray, RoundedCornerShape(4.dp))
                    ) {
                        Column {
                            for (item in bookedItems) {
                                Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                    Text(item.service.name, fontWeight = FontWeight.Bold)
                                    // Each price is truncated and then shown with a literal ".00",
                                    // so 349.75 is displayed as ₱ 349.00.
                                    Text("₱ ${item.service.price.toInt()}.00")
                                }
                            }
                            
                            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                Text("Total Price")
                                Text("₱ ${totalPrice}.00")
                            }
                            
                            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                Text("Downpayment Paid Online")
                                // This displayed amount matches the checkInFee of 150.0 passed to
                                // initiatePayMongoCheckout in both branches below, so the three
                                // values must change together.
                                Text("₱ 150.00", fontWeight = FontWeight.Bold)
                            }
                            
                            Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                                Text("Remaining Balance")
                                // The result is clamped at zero, so a total of 120 shows a
                                // remaining balance of 0 rather than -30.
                                Text("₱ ${maxOf(0, totalPrice - 150)}.00")
                            }
                        }
                    }

                    Spacer(Modifier.height(24.dp))
                    Text("The remaining balance will be paid at the shop.", fontSize = 12.sp)
                    Text("Downpayments are non-refundable in case of cancellation.", fontSize = 12.sp)
                    Text("Arriving more than 30 minutes late will be considered a \"No-show\".", fontSize = 12.sp)

                    if (errorMessage != null) {
                        Spacer(Modifier.height(12.dp))
                        Text("Error: $errorMessage", color = Color.Red)
                    }
                }

                WizardFooter(
                    onBackClick = onBack,
                    onNextClick = {
                        if (!isAwaitingPayment) {
                            errorMessage = null
                            // The id is read from uiState.value at click time rather than from the
                            // collected snapshot, so an id set since the last recomposition is
                            // still seen.
                            val currentSaleId = viewModel.uiState.value.pendingSaleId
                            if (currentSaleId == null) {
                                // This is a two-step chain: the sale is created first, and
                                // checkout starts with the id it returns. An error from either
                                // step is shown through errorMessage, and a checkout URL flips the
                                // screen into the WebView.
                                viewModel.confirmAndCheckout(
                                    onSuccess = { newSaleId ->
                                        viewModel.initiatePayMongoCheckout(
                                            checkInFee = 150.0,
                                            description = "Downpayment for Booking $appointmentCode",
                                            appointmentCode = appointmentCode,
                                            saleId = newSaleId,
                                            onSuccess = { checkoutUrl: String ->
                                                viewModel.setCheckoutUrl(checkoutUrl)
                                                viewModel.setAwaitingPayment(true)
                                            },
                                            onError = { err: String -> errorMessage = err }
                                        )
                                    },
                                    onError = { err: String -> errorMessage = err }
                                )
                            } else {
                                // This retry path starts checkout for the existing pending sale
                                // and does not call confirmAndCheckout again.
                                viewModel.initiatePayMongoCheckout(
                                    checkInFee = 150.0,
                                    description = "Downpayment for Booking $appointmentCode",
                                    appointmentCode = appointmentCode,
                                    saleId = currentSaleId,
                                    onSuccess = { checkoutUrl: String ->
                                        viewModel.setCheckoutUrl(checkoutUrl)
                                        viewModel.setAwaitingPayment(true)
                                    },
                                    onError = { err: String -> errorMessage = err }
                                )
                            }
                        }
                    },
                    isNextEnabled = !isAwaitingPayment,
                    nextButtonText = if (isAwaitingPayment) "Awaiting Payment..." else "Proceed to Downpayment (₱150.00)"
                )
            }
            
            // Custom Toast
            if (toastMessage != null) {
                // The toast is aligned to the bottom centre, with 120 dp of bottom padding that
                // lifts it above the screen's lower edge.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 120.dp)
                        .background(Color(0xCC000000), RoundedCornerShape(8.dp))
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                ) {
                    Text(
                        text = toastMessage ?: "",
                        color = Color.White,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
