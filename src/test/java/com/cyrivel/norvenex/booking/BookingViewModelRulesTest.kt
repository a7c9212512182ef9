/*
 * Drives BookingViewModel directly against the database as the seeded customer, with no screen.
 * Work the view model starts runs on the main looper, so waitFor idles that looper and sleeps 20
 * ms between checks, failing with its label after 15 seconds. signedInWithCart signs in, waits for
 * barbers, services and the profile, and puts one 10:00 slot on a random day into the cart.
 * checkout writes the reservation and returns the sale id that later row queries filter on.
 */
package com.cyrivel.norvenex.booking

import android.os.Looper
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrivel.norvenex.settleCheckout
import com.cyrivel.norvenex.signIn
import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import io.github.jan.supabase.auth.auth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BookingViewModelRulesTest {
    /** Runs viewModelScope's main looper until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            // check throws IllegalStateException, naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Decodes straight into the app's model types, so tests read typed fields such as status.
     */
    private inline fun <reified T : Any> rows(table: String, column: String, value: String): List<T> =
        runBlocking { supabase.from(table).select { filter { eq(column, value) } }.decodeList<T>() }

    /** Dan signed in, data loaded, one slot in the cart. */
    private fun signedInWithCart(): BookingViewModel {
        signIn("dan@norvenex.test", "Dan#2026")
        val vm = BookingViewModel()
        var role: Role? = null
        vm.fetchCurrentUserAndRole { role = it }
        // All three must be loaded before pick takes the first barber and the first service.
        waitFor("data") { vm.barbers.value.isNotEmpty() && vm.services.value.isNotEmpty() && vm.customerProfile.value != null }
        assertEquals(Role.CUSTOMER, role)
        // The day is random between 10 and 28 of that month, and the slot starts at minute 600.
        pick(vm, "2031-03-${(10..28).random()}", 600)
        return vm
    }

    private fun pick(vm: BookingViewModel, date: String, start: Int) {
        vm.selectBarber(vm.barbers.value.first())
        vm.selectService(vm.services.value.first())
        vm.selectDate(date)
        // The empty lambda is selectTimeSlot's callback.
        vm.selectTimeSlot(TimeSlot(date, start)) {}
    }

    private fun checkout(vm: BookingViewModel): String {
        var saleId: String? = null
        // error() throws inside onError, so any checkout error fails the test.
        vm.confirmAndCheckout(onSuccess = { saleId = it }, onError = { error(it) })
        waitFor("checkout") { saleId != null }
        return saleId!!
    }

    @Test
    fun cartKeepsOneItemPerCode() {
        val vm = signedInWithCart()
        val first = vm.cartItems.value.single()
        // The slot just picked becomes the pending item.
        assertEquals(first.appointmentCode, vm.uiState.value.pendingAppointmentCode)
        vm.selectTimeSlot(TimeSlot("11:00AM", 660)) {} // editing the pending item replaces it
        // Still one item with the same code, now starting at 660.
        assertEquals(listOf(first.appointmentCode to 660), vm.cartItems.value.map { it.appointmentCode to it.timeSlot.startMinutes })
        // Starts a new item, so the next pick adds a second code instead of replacing the pending
        // one.
        vm.prepareNewBooking()
        pick(vm, "2031-04-02", 780)
        assertEquals(2, vm.cartItems.value.map { it.appointmentCode }.distinct().size)
        vm.removeCartItem(vm.cartItems.value.first())
        // Removing the first item leaves only the 780 start.
        assertEquals(listOf(780), vm.cartItems.value.map { it.timeSlot.startMinutes })
    }

    @Test
    fun abandonDeletesOnlyAnUnpaidReservation() {
        val vm = signedInWithCart()
        val code = vm.cartItems.value.first().appointmentCode
        val saleId = checkout(vm)
        // Right after checkout, the reservation is PENDING.
        assertEquals(listOf(AppointmentStatus.PENDING), rows<Appointment>("Appointment", "saleId", saleId).map { it.status })
        vm.abandonBookingSession()
        // Deletion happens asynchronously, so the Sale is polled until it is gone.
        waitFor("deletion") { rows<Sale>("Sale", "id", saleId).isEmpty() }
        assertTrue(rows<Appointment>("Appointment", "appointmentCode", code).isEmpty())
        assertTrue(vm.cartItems.value.isEmpty())

        val paid = signedInWithCart()
        val paidSaleId = checkout(paid)
        var done = false
        paid.confirmPaymentSuccess { done = true }
        waitFor("confirmation") { done }
        paid.abandonBookingSession()
        // Idles the looper once so any work that abandonBookingSession launched has run before the
        // rows are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PAID", rows<Sale>("Sale", "id", paidSaleId).single().downPaymentStatus)
        assertEquals(listOf(AppointmentStatus.SCHEDULED), rows<Appointment>("Appointment", "saleId", paidSaleId).map { it.status })
    }

    @Test
    fun failedWritesAreNotReportedAsSaved() {
        signIn("dan@norvenex.test", "Dan#2026")
        val vm = BookingViewModel()
        val user = supabase.auth.currentUserOrNull()!!
        var saved = false
        // No appointment has this id, so the review is not saved and the callback must not run.
        runBlocking { vm.submitReview("Great", user, "Classic Haircut", 5, "cnosuchappointment0000000", null, false) { saved = true } }
        assertFalse(saved)

        val jun = "cbarber000000000000000002"
        val schedules = rows<BarberSchedule>("BarberSchedule", "barberId", jun)
        var error: String? = null
        try {
            // The repeated row's insert fails after the delete
            runBlocking { vm.updateBarberSchedule(schedules + schedules.first(), jun, onSuccess = { saved = true }, onError = { error = it }) }
            assertFalse(saved)
            assertNotNull(error)
        } finally {
            // Writes the original rows back even when the checks fail. Any error there fails the
            // test.
            runBlocking { vm.updateBarberSchedule(schedules, jun, onSuccess = {}, onError = { fail(it) }) }
        }

        error = null
        // A barber id with no matching barber must be reported through the error callback.
        runBlocking { vm.updateBarberBlockedDates(setOf("2031-01-06"), "cnosuchbarber000000000000") { error = it } }
        assertNotNull(error)
    }

    @Test
    fun expiredSessionReleasesReservation() {
        val vm = signedInWithCart()
        val code = vm.cartItems.value.first().appointmentCode
        val saleId = checkout(vm)
        var url: String? = null
        // Creating a checkout session for the 150.0 downpayment sets url.
        vm.initiatePayMongoCheckout(150.0, "Downpayment", code, saleId, onSuccess = { url = it }, onError = { error(it) })
        waitFor("checkout session") { url != null }
        // The session id stored on the sale's single Payment row is settled as expired. The !!
        // fails the test if it is null.
        settleCheckout(rows<Payment>("Payment", "saleId", saleId).single().paymongoCheckoutSessionId!!, "expired")
        // checkDownPaymentStatus suspends, hence runBlocking.
        runBlocking { assertEquals("EXPIRED", vm.checkDownPaymentStatus(saleId)) }
        vm.expirePayment()
        // Expiring clears the pending sale.
        assertNull(vm.uiState.value.pendingSaleId)
        assertNotEquals(code, vm.cartItems.value.single().appointmentCode) // a retry must not reuse it
        // The Sale's status update is polled until it reads CANCELLED.
        waitFor("cancellation") { rows<Sale>("Sale", "id", saleId).single().status == "CANCELLED" }
        assertEquals(listOf(AppointmentStatus.CANCELLED), rows<Appointment>("Appointment", "saleId", saleId).map { it.status })
    }
}
