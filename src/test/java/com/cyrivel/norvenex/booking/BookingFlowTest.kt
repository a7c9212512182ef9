/*
 * Drives MainActivity's booking screens end to end as a signed-in customer and checks what the UI
 * shows against rows read back from the Supabase tables. Small helpers do the waiting and
 * clicking. click waits up to 20 seconds for a clickable node with the given text, openDate walks
 * the barber, service, month arrows and day, and pick adds the shown slot to the cart and returns
 * its appointment code. Some writes the app makes finish only after main-looper work runs, so
 * checks on those rows poll through waitRows, which idles that looper between queries.
 */
package com.cyrivel.norvenex.booking

import android.os.Looper
import android.webkit.*
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrivel.norvenex.*
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.*
import kotlinx.datetime.DateTimeUnit.Companion.DAY
import kotlinx.datetime.DayOfWeek.*
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.time.Clock

/** The booking wizard, cart, downpayment and abandoned booking as the seeded customer Dan (days off: Marco Sunday, Jun Monday, Paolo Wednesday). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class BookingFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Days are computed in GMT+8, so "today" and the futureDay offsets name the same calendar day
     * in every test.
     */
    private val today = Clock.System.todayIn(TimeZone.of("GMT+8"))
    /**
     * Matches any clickable node whose text contains "M - ", which is true of every time-range
     * label such as "1:30PM - 2:00PM", whether AM or PM.
     */
    private val slot = hasClickAction() and hasText("M - ", substring = true)
    private val proceed = "Proceed to Downpayment (₱150.00)"
    private val paolo = "cbarber000000000000000003"

    /**
     * Checks once and does not wait; it is true when at least one node matches right now.
     */
    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(20_000) { has(m) }
    /**
     * Waits for the matcher and then clicks the first match, so a label that appears more than
     * once resolves to the earliest node in the tree.
     */
    private fun click(text: String) = (hasText(text) and hasClickAction()).let { waitFor(it); rule.onAllNodes(it).onFirst().performClick() }
    /**
     * Needs the exact day number on a clickable node and leaves out any node that carries the 🛒
     * text, so a number shown beside the cart is not taken for a day.
     */
    private fun day(d: LocalDate) = rule.onNode(hasText("${d.day}") and hasClickAction() and !hasText("🛒"))
    /**
     * Reads the first Text value of the first match and throws if nothing matches.
     */
    private fun text(m: SemanticsMatcher) = rule.onAllNodes(m).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].first().text
    /**
     * Counts the ">" clicks needed between two months. For example, from a November date to a
     * February date in the next year it gives 12 + 2 − 11 = 3.
     */
    private fun months(from: LocalDate, to: LocalDate) = (to.year - from.year) * 12 + to.month.number - from.month.number
    /**
     * Moves the date forward one day when it lands on the given weekday, so the barber's day off
     * never gets picked.
     */
    private fun futureDay(days: Int, off: DayOfWeek) = today.plus(days, DAY).let { if (it.dayOfWeek == off) it.plus(1, DAY) else it }
    /**
     * Runs a blocking equality select and decodes raw JSON objects, so tests read columns by name
     * without a model class.
     */
    private fun rows(table: String, column: String, value: String) =
        runBlocking { supabase.from(table).select { filter { eq(column, value) } }.decodeList<JsonObject>() }
    /** Waits for the app's writes (the main looper runs them). */
    private fun waitRows(done: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    /**
     * Signs in through the login screen and then opens the Book tab.
     */
    private fun start() = loginThroughUi(rule, "dan@norvenex.test", "Dan#2026").also { click("Book") }

    /** Barber → service → [date]; returns the first free slot. */
    private fun openDate(barber: String, service: String, date: LocalDate): String {
        // Follows the wizard order: barber, Next, service, Next, and only then the calendar.
        click(barber); click("Next"); click(service); click("Next")
        repeat(months(today, date)) { click(">") }
        day(date).performClick()
        waitFor(slot)
        // Returns the first free slot's text so callers can later check that it is gone or pick
        // it.
        return text(slot)
    }

    /** Picks a slot; returns the first cart item's code. */
    private fun pick(slotText: String = text(slot)): String {
        click(slotText); click("Next")
        return code()
    }
    /**
     * Waits for a "Code: APT-" label and strips only the "Code: " prefix, so the result keeps the
     * "APT-" part.
     */
    private fun code() = hasText("Code: APT-", substring = true).let { waitFor(it); text(it).removePrefix("Code: ") }

    /**
     * Returns only after the downpayment button appears, and callers query the Sale and
     * Appointment rows right after that.
     */
    private fun checkout() { click("Checkout"); waitFor(hasText(proceed)) }

    private fun loadedWebView(): WebView {
        // Waits until the WebView exists and has loaded a URL, then looks it up again and returns
        // it.
        rule.waitUntil(20_000) { rule.activity.findWebView()?.let { shadowOf(it).lastLoadedUrl } != null }
        return rule.activity.findWebView()!!
    }

    @Test
    fun barberServicesCalendarAndSlotGoIntoTheCart() {
        // This date is at least 12 days ahead and never on the barber's day off, so only the
        // absence row can disable it.
        val blocked = futureDay(12, WEDNESDAY)
        // Searches ±7 days for a Wednesday in the same month as the blocked date, so it can be
        // checked on the same calendar page without clicking again.
        val wednesday = (-7..7).map { blocked.plus(it, DAY) }.first { it.month == blocked.month && it.dayOfWeek == WEDNESDAY }
        val date = futureDay(17, WEDNESDAY)
        // Paolo's blocked date, and Carla's booking with him on [date] at 13:00–13:30
        runBlocking {
            supabase.from("BarberAbsent").insert(BarberAbsent(newRowId(), paolo, "$blocked 00:00:00"))
            supabase.from("Appointment").insert(Appointment(newRowId(), "", "", "a0000000-0000-4000-8000-000000000003", paolo,
                "cservice00000000000000001", newAppointmentCode(), AppointmentStatus.SCHEDULED, "${date}T00:00:00.000Z", 780, 810))
        }
        start()
        click("Paolo Cruz"); click("Next")
        waitFor(hasText("Kids Haircut - ₱ 180"))
        assertFalse(has(hasText("Hot Towel Shave", substring = true)))
        click("Classic Haircut - ₱ 250"); click("Next")
        repeat(months(today, blocked)) { click(">") }
        day(blocked).assertIsNotEnabled()
        day(wednesday).assertIsNotEnabled()
        // Counts from the blocked date's month, not from today's, because the calendar already
        // shows that month.
        repeat(months(blocked, date)) { click(">") }
        day(date).performClick()
        // With a 30-minute service and the booking at 780–810, a slot starting at 750 ends exactly
        // at the booking's start and is still offered.
        waitFor(hasText("12:30PM - 1:00PM"))
        // The 765 start (765–795) and the 795 start (795–825) both overlap 780–810, so neither is
        // listed.
        listOf("12:45PM - 1:15PM", "1:15PM - 1:45PM").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        // Starts at 810, exactly where the existing booking ends.
        pick("1:30PM - 2:00PM")
        // Substring match finds the picked time inside the cart item's line.
        rule.onNodeWithText("1:30PM - 2:00PM", substring = true).assertExists()
    }

    @Test
    fun cartBookAnotherRemoveAndCheckoutWriteTheReservation() {
        start()
        val date = futureDay(24, WEDNESDAY)
        val first = openDate("Paolo Cruz", "Classic Haircut - ₱ 250", date)
        pick()
        click("Book another")
        // The second item's slots skip the first one's time
        openDate("Paolo Cruz", "Kids Haircut - ₱ 180", date)
        // The first item's start is no longer offered for the second item on the same date.
        rule.onNodeWithText(first).assertDoesNotExist()
        pick()
        // Removing the first of the two cart items drops the Classic Haircut one, so code() then
        // reads the Kids Haircut item.
        rule.onAllNodes(hasText("Remove")).assertCountEquals(2).onFirst().performClick()
        rule.onNodeWithText("Classic Haircut").assertDoesNotExist()
        val code = code()
        checkout()
        // 180 total minus the 150 downpayment on the proceed button leaves 30.
        rule.onNodeWithText("₱ 30.00").assertExists()
        // The Sale's saleCode equals the remaining item's appointment code. single() fails on zero
        // or duplicate rows.
        val sale = rows("Sale", "saleCode", code).single()
        assertEquals("PENDING" to 180.0, sale.str("status") to sale.str("totalAmount").toDouble())
        assertEquals("PENDING", rows("Appointment", "appointmentCode", code).single().str("status"))
        // Only one SaleItem exists, so the removed cart item was never written.
        assertEquals(1, rows("SaleItem", "saleId", sale.str("id")).size)
        assertEquals("PENDING", rows("Payment", "saleId", sale.str("id")).single().str("status"))
    }

    @Test
    fun downpaymentSuccessConfirmsAndAFailedOneCancels() {
        start()
        openDate("Jun Santos", "Hot Towel Shave - ₱ 200", futureDay(26, MONDAY))
        val paid = pick()
        checkout()
        click(proceed)
        val view = loadedWebView()
        // The checkout page is loaded from the payment API's /checkout/ path.
        assertTrue(shadowOf(view).lastLoadedUrl.startsWith("${AppConfig.paymentApiUrl}/checkout/"))
        // Feeds the success deep link straight to the page's WebViewClient, as a redirect from the
        // payment page would.
        rule.runOnUiThread { view.webViewClient.shouldOverrideUrlLoading(view, webRequest("norvenex://payment-success")) }
        waitFor(hasText("Booking Confirmed!"))
        assertEquals("SCHEDULED", rows("Appointment", "appointmentCode", paid).single().str("status"))
        assertEquals("PAID", rows("Sale", "saleCode", paid).single().str("downPaymentStatus"))
        // Dismisses the confirmation and reopens the wizard for a second booking in the same
        // session.
        click("Okay"); click("Book")

        openDate("Jun Santos", "Classic Haircut - ₱ 250", futureDay(27, MONDAY))
        val failed = pick()
        checkout()
        click(proceed)
        // The checkout session id is the last path segment of the loaded checkout URL.
        settleCheckout(shadowOf(loadedWebView()).lastLoadedUrl.substringAfterLast('/'), "failed")
        waitFor(hasText("Payment transaction has failed."))
        // After the failure message, the downpayment button is shown again.
        waitFor(hasText(proceed))
        // The Sale's status changes only after app work on the main looper, so it is polled.
        waitRows { rows("Sale", "saleCode", failed).single().str("status") == "CANCELLED" }
        assertEquals("CANCELLED", rows("Appointment", "appointmentCode", failed).single().str("status"))
    }

    @Test
    fun leavingTheBookTabAfterCheckoutDeletesTheReservation() {
        start()
        openDate("Marco Reyes", "Haircut & Beard Trim - ₱ 350", futureDay(29, SUNDAY))
        val code = pick()
        checkout()
        // The reservation row exists once checkout returns.
        assertEquals(1, rows("Appointment", "appointmentCode", code).size)
        click("Home")
        // Leaving for Home must remove both the Appointment and the Sale for that code.
        waitRows { rows("Appointment", "appointmentCode", code).isEmpty() && rows("Sale", "saleCode", code).isEmpty() }
    }
}
