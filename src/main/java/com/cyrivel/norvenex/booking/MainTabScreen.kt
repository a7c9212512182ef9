/*
 * Hosts the signed-in shell: a four-tab bottom navigation bar over a shared BookingViewModel, with
 * a floating chat overlay. Every view-model flow is collected here and passed down as plain
 * values, so the tab screens get state and callbacks but, apart from the booking flow, never the
 * view model itself. A keyed effect watches tab changes and calls abandonBookingSession whenever
 * the user leaves the booking tab. The chat button and the chat widget share one flag, so exactly
 * one of them is visible at a time. Logout runs as a coroutine in the view model's scope.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.launch

/**
 * The default view model comes from the viewModel factory, so it is scoped to the nearest
 * ViewModelStoreOwner and shared across recompositions rather than rebuilt each time.
 */
@Composable
fun MainTabScreen(
    viewModel: BookingViewModel = viewModel { BookingViewModel() },
    onLogout: () -> Unit
) {
    // Held with remember rather than rememberSaveable, so the selection falls back to 0 whenever
    // the activity is recreated.
    var selectedTab by remember { mutableStateOf(0) } // 0: Home, 1: Booking, 2: Loyalty, 3: Reviews
    // Holds the tab that the effect below last saw. Only that effect writes it, and it does so
    // only after comparing it with the new selection.
    var previousTab by remember { mutableStateOf(0) }
    
    // Keyed on selectedTab, so the effect restarts only when the selection actually changes;
    // tapping the current tab does nothing. Example: going from 1 to 0 finds previousTab 1 and
    // abandons the session, while going from 0 to 2 skips it. On first composition both values are
    // 0, so nothing runs.
    LaunchedEffect(selectedTab) {
        if (previousTab == 1 && selectedTab != 1) {
            viewModel.abandonBookingSession()
        }
        // This must come after the check: updating it first would make previousTab equal
        // selectedTab, so the leaving-booking case could never be seen. Writing it does not change
        // the effect key, so it causes no relaunch loop.
        previousTab = selectedTab
    }

    // Flips between the floating action button and the chat overlay; both read it.
    var isChatOpen by remember { mutableStateOf(false) }
    
    // Each collectAsState subscribes for as long as this screen is composed, whichever tab is
    // showing, so a change to any of these flows recomposes the whole shell.
    val services by viewModel.services.collectAsState()
    val isLoadingServices by viewModel.isLoadingServices.collectAsState()
    val loyaltyCard by viewModel.loyaltyCard.collectAsState()
    val loyaltyCardSetting by viewModel.loyaltyCardSetting.collectAsState()
    val loyaltyCardActivities by viewModel.loyaltyCardActivities.collectAsState()
    val reviews by viewModel.reviews.collectAsState()
    val isLoadingReviews by viewModel.isLoadingReviews.collectAsState()
    val barbers by viewModel.barbers.collectAsState()
    val userAppointments by viewModel.userAppointments.collectAsState()
    val customerProfile by viewModel.customerProfile.collectAsState()
    val allCustomers by viewModel.allCustomers.collectAsState()
    val allDbUsers by viewModel.allDbUsers.collectAsState()
    val allSales by viewModel.allSales.collectAsState()
    val userSales by viewModel.userSales.collectAsState()
    val userPayments by viewModel.userPayments.collectAsState()
    val showBookingSuccessDialog by viewModel.showBookingSuccessDialog.collectAsState()
    val afterServicePhotos by viewModel.afterServicePhotos.collectAsState()
    
    // Keyed on viewModel, so Home, Booking, Loyalty and Reviews all get the same lambda instance
    // across recompositions. It forwards all five arguments unchanged to updateProfile.
    val saveProfileHandler = remember(viewModel) { { first: String, last: String, mobile: String, onSuccess: () -> Unit, onError: (String) -> Unit -> viewModel.updateProfile(first, last, mobile, onSuccess, onError) } }
    // Keyed on onLogout as well, so the lambda always captures the current callback. Launching in
    // viewModelScope ties the logOut coroutine to the view model rather than to this composition,
    // so it is not cancelled if the screen leaves composition partway through.
    val logoutHandler = remember<() -> Unit>(viewModel, onLogout) {
        {
            viewModel.viewModelScope.launch { 
                logOut(onLogout)
            }
        }
    }

    // Zero saturation turns the matrix into grayscale. It is remembered once and shared by all
    // four tab icons.
    val grayscaleMatrix = remember {
        ColorMatrix().apply { setToSaturation(0f) }
    }

    Scaffold(
        bottomBar = {
            NavigationBar(
                containerColor = Color.Black,
                contentColor = Color.White
            ) {
                // Each tab pairs an emoji icon with a label. The label takes the same accent color
                // as the chat button only while its tab is selected.
                NavigationBarItem(
                icon = {
                    Text(
                        text = "🏠",
                        fontSize = 24.sp,
                        modifier = Modifier.graphicsLayer {
                            // When this tab is not selected, the layer grays the emoji and halves
                            // its alpha. When it is selected, the defaults leave the emoji in full
                            // color.
                            if (selectedTab != 0) {
                                colorFilter = ColorFilter.colorMatrix(grayscaleMatrix)
                                alpha = 0.5f
                            }
                        }
                    )
                },
                label = { Text("Home", color = if (selectedTab == 0) Color(0xFFFFB300) else Color.White) },
                selected = selectedTab == 0,
                onClick = { selectedTab = 0 },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = Color.White.copy(alpha = 0.1f)
                )
            )
            // The Book tab follows the same pattern with index 1; leaving it is what triggers the
            // abandon-session effect above.
            NavigationBarItem(
                icon = {
                    Text(
                        text = "📅",
                        fontSize = 24.sp,
                        modifier = Modifier.graphicsLayer {
                            if (selectedTab != 1) {
                                colorFilter = ColorFilter.colorMatrix(grayscaleMatrix)
                                alpha = 0.5f
                            }
                        }
                    )
                },
                label = { Text("Book", color = if (selectedTab == 1) Color(0xFFFFB300) else Color.White) },
                selected = selectedTab == 1,
                onClick = { selectedTab = 1 },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = Color.White.copy(alpha = 0.1f)
                )
            )
            // The Loyalty tab uses index 2, with the same graying rule.
            NavigationBarItem(
                icon = {
                    Text(
                        text = "🏆",
                        fontSize = 24.sp,
                        modifier = Modifier.graphicsLayer {
                            if (selectedTab != 2) {
                                colorFilter = ColorFilter.colorMatrix(grayscaleMatrix)
                                alpha = 0.5f
                            }
                        }
                    )
                },
                label = { Text("Loyalty", color = if (selectedTab == 2) Color(0xFFFFB300) else Color.White) },
                selected = selectedTab == 2,
                onClick = { selectedTab = 2 },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = Color.White.copy(alpha = 0.1f)
                )
            )
            // The Reviews tab uses index 3. Its speech-bubble emoji is separate from the chat
            // button, which opens the chat overlay instead.
            NavigationBarItem(
                icon = {
                    Text(
                        text = "💬",
                        fontSize = 24.sp,
                        modifier = Modifier.graphicsLayer {
                            if (selectedTab != 3) {
                                colorFilter = ColorFilter.colorMatrix(grayscaleMatrix)
                                alpha = 0.5f
                            }
                        }
                    )
                },
                label = { Text("Reviews", color = if (selectedTab == 3) Color(0xFFFFB300) else Color.White) },
                selected = selectedTab == 3,
                onClick = { selectedTab = 3 },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = Color.White.copy(alpha = 0.1f)
                )
            )
        }
        },
        floatingActionButton = {
            if (!isChatOpen) {
                // Shown only while the chat is closed. Clicking it hides itself and shows the
                // widget in its place.
                FloatingActionButton(
                    onClick = { isChatOpen = true },
                    containerColor = Color(0xFFFFB300),
                    contentColor = Color.Black
                ) {
                    Icon(
                        Icons.Default.Chat,
                        contentDescription = "Chat with Barber"
                    )
                }
            }
        }
    ) { paddingValues ->
        Box(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // There is no else branch, so any value outside 0..3 would render no tab content; the
            // code here only ever assigns 0 to 3.
            when (selectedTab) {
                // Book Now moves to tab 1. Contact messages and dismissing the success dialog go
                // straight to the view model.
                0 -> HomeScreen(
                    services = services,
                    barbers = barbers,
                    isLoading = isLoadingServices,
                    customer = customerProfile,
                    appointments = userAppointments,
                    onSaveProfile = saveProfileHandler,
                    onLogoutClick = logoutHandler,
                    onBookNowClick = { selectedTab = 1 },
                    userSales = userSales,
                    userPayments = userPayments,
                    afterServicePhotos = afterServicePhotos,
                    onSubmitContact = { name: String, email: String, msg: String, onSuccess: () -> Unit, onError: (String) -> Unit ->
                        viewModel.submitContactMessage(name, email, msg, onSuccess, onError)
                    },
                    showBookingSuccessDialog = showBookingSuccessDialog,
                    onDismissSuccess = { viewModel.dismissBookingSuccess() }
                )
                // Both completing and cancelling return to tab 0. Because this leaves tab 1, the
                // effect above then calls abandonBookingSession in both cases.
                1 -> {
                    // This is the only tab that receives the whole view model rather than values
                    // collected here.
                    MainBookingFlow(
                        viewModel = viewModel,
                        customer = customerProfile,
                        appointments = userAppointments,
                        onSaveProfile = saveProfileHandler,
                        onLogoutClick = logoutHandler,
                        onBookingComplete = { selectedTab = 0 },
                        onCancelBooking = { selectedTab = 0 }
                    )
                }
                // Gets only collected values and the shared profile and logout handlers; it
                // receives no callbacks into the view model beyond those.
                2 -> LoyaltyScreen(
                    loyaltyCard = loyaltyCard,
                    loyaltyCardSetting = loyaltyCardSetting,
                    loyaltyCardActivities = loyaltyCardActivities,
                    customerProfile = customerProfile,
                    userAppointments = userAppointments,
                    onUpdateProfile = saveProfileHandler,
                    onLogout = logoutHandler,
                    userSales = userSales,
                    userPayments = userPayments,
                    afterServicePhotos = afterServicePhotos,
                    services = services
                )
                // currentUserId is read from supabase.auth on each recomposition and is null when
                // no user is signed in. The review callbacks pass only success handlers, which
                // print a line.
                3 -> ReviewsScreen(
                    reviews = reviews,
                    allDbUsers = allDbUsers,
                    allSales = allSales,
                    services = services,
                    isLoading = isLoadingReviews,
                    userAppointments = userAppointments,
                    currentUserId = supabase.auth.currentUserOrNull()?.id,
                    customerProfile = customerProfile,
                    afterServicePhotos = afterServicePhotos,
                    onUpdateProfile = saveProfileHandler,
                    onLogout = logoutHandler,
                    onSubmitReview = { serviceName, rating, comment, isAnonymous, appointmentId, saleId, reviewSource ->
                        viewModel.submitReview(serviceName, rating, comment, isAnonymous, appointmentId, saleId, reviewSource) { println("Feedback submitted successfully!") }
                    },
                    onUpdateReview = { reviewId, rating, comment ->
                        viewModel.updateReview(reviewId, rating, comment) { println("Feedback updated successfully!") }
                    },
                    onDeleteReview = { reviewId ->
                        viewModel.deleteReview(reviewId) { println("Feedback deleted successfully!") }
                    }
                )
            }
            
            // Declared after the tab content in the same Box, so the overlay draws on top of it,
            // anchored bottom-end.
            if (isChatOpen) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.BottomEnd
                ) {
                    // These subscriptions exist only while the chat is open; barberSchedules and
                    // chatbotSettings are collected nowhere else in this screen.
                    val chatBarbers by viewModel.barbers.collectAsState()
                    val chatSchedules by viewModel.barberSchedules.collectAsState()
                    val chatServices by viewModel.services.collectAsState()
                    val chatSettings by viewModel.chatbotSettings.collectAsState()
                    val chatAllDbUsers by viewModel.allDbUsers.collectAsState()
                    // onClose clears the flag, which removes this overlay and brings the chat
                    // button back.
                    FloatingChatWidget(
                        barbers = chatBarbers,
                        barberSchedules = chatSchedules,
                        services = chatServices,
                        chatbotSettings = chatSettings,
                        allProfiles = chatAllDbUsers,
                        onClose = { isChatOpen = false },
                        modifier = Modifier.padding(16.dp)
                    )
                }
            }
        }
    }
}
