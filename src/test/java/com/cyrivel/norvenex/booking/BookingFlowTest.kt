package com.cyrivel.norvenex.booking

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrivel.norvenex.AppConfig
import com.cyrivel.norvenex.MainActivity
import com.cyrivel.norvenex.loginThroughUi
import com.cyrivel.norvenex.settleCheckout
import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.*
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import kotlin.time.Clock

/** J10–J13 through MainActivity as the seeded customer Dan, one barber each (Marco's day off is Sunday, Jun's Monday, Paolo's Wednesday). */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class BookingFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val today = Clock.System.todayIn(TimeZone.of("GMT+8"))
    private val slot = hasClickAction() and hasText("M - ", substring = true)
    private val proceed = "Proceed to Downpayment (₱150.00)"

    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(20_000) { has(m) }
    private fun click(text: String) = (hasText(text) and hasClickAction()).let { waitFor(it); rule.onAllNodes(it).onFirst().performClick() }
    private fun day(d: LocalDate) = rule.onNode(hasText("${d.day}") and hasClickAction() and !hasText("🛒"))
    private fun text(m: SemanticsMatcher) = rule.onAllNodes(m).onFirst().fetchSemanticsNode().config[SemanticsProperties.Text].first().text
    private fun months(from: LocalDate, to: LocalDate) = (to.year - from.year) * 12 + to.month.number - from.month.number
    private fun futureDay(days: Int, off: DayOfWeek) = today.plus(days, DateTimeUnit.DAY).let { if (it.dayOfWeek == off) it.plus(1, DateTimeUnit.DAY) else it }
    private fun rows(table: String, column: String, value: String) =
        runBlocking { supabase.from(table).select { filter { eq(column, value) } }.decodeList<JsonObject>() }
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    private fun start() {
        loginThroughUi(rule, "dan@norvenex.test", "Dan#2026")
        click("Book")
    }

    /** Barber → service → the month of [date] → [date]; returns the first free slot's text without picking it. */
    private fun openDate(barber: String, service: String, date: LocalDate): String {
        click(barber); click("Next"); click(service); click("Next")
        repeat(months(today, date)) { click(">") }
        day(date).performClick()
        waitFor(slot)
        return text(slot)
    }

    /** Picks [slotText] (default: the first free one) and returns the cart item's appointment code. */
    private fun pick(slotText: String = text(slot)): String {
        click(slotText); click("Next")
        waitFor(codeNode)
        return text(codeNode).removePrefix("Code: ")
    }

    private fun checkout() { click("Checkout"); waitFor(hasText(proceed)) }
    private val codeNode = hasText("Code: APT-", substring = true)

    /** The checkout WebView once it has loaded a page. */
    private fun loadedWebView(): WebView {
        fun find(v: View): WebView? = v as? WebView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        rule.waitUntil(20_000) { find(rule.activity.window.decorView)?.let { shadowOf(it).lastLoadedUrl } != null }
        return find(rule.activity.window.decorView)!!
    }

    @Test
    fun j10_barberServicesCalendarAndSlotGoIntoTheCart() {
        start()
        val blocked = today.plus(10, DateTimeUnit.DAY)
        val sunday = (-7..7).map { blocked.plus(it, DateTimeUnit.DAY) }.first { it.month == blocked.month && it.dayOfWeek == DayOfWeek.SUNDAY && it != blocked }
        val date = futureDay(17, DayOfWeek.SUNDAY)
        // Another customer's booking with Marco that day, 13:00–13:30
        runBlocking {
            supabase.from("Appointment").insert(Appointment(newRowId(), "2026-01-01T00:00:00Z", "2026-01-01T00:00:00Z", "a0000000-0000-4000-8000-000000000003",
                "cbarber000000000000000001", "cservice00000000000000001", newAppointmentCode(), AppointmentStatus.SCHEDULED, "${date}T00:00:00.000Z", 780, 810))
        }
        click("Marco Reyes"); click("Next")
        waitFor(hasText("Haircut & Beard Trim - ₱ 350"))
        assertTrue(!has(hasText("Kids Haircut", substring = true)))
        click("Classic Haircut - ₱ 250"); click("Next")
        repeat(months(today, blocked)) { click(">") }
        day(blocked).assertIsNotEnabled()
        day(sunday).assertIsNotEnabled()
        repeat(months(blocked, date)) { click(">") }
        day(date).assertIsEnabled().performClick()
        waitFor(hasText("12:30PM - 1:00PM"))
        listOf("12:45PM - 1:15PM", "1:00PM - 1:30PM", "1:15PM - 1:45PM").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        pick("1:30PM - 2:00PM")
        rule.onNodeWithText("1:30PM - 2:00PM", substring = true).assertExists()
    }

    @Test
    fun j11_cartBookAnotherRemoveAndCheckoutWriteTheReservation() {
        start()
        val date = futureDay(24, DayOfWeek.WEDNESDAY)
        val first = openDate("Paolo Cruz", "Classic Haircut - ₱ 250", date)
        pick()
        click("Book another")
        // The second item's slots skip the first one's time
        openDate("Paolo Cruz", "Kids Haircut - ₱ 180", date)
        rule.onNodeWithText(first).assertDoesNotExist()
        pick()
        assertEquals(2, rule.onAllNodes(hasText("Remove")).fetchSemanticsNodes().size)
        rule.onAllNodes(hasText("Remove")).onFirst().performClick()
        rule.onNodeWithText("Classic Haircut").assertDoesNotExist()
        val code = text(codeNode).removePrefix("Code: ")
        checkout()
        rule.onNodeWithText("₱ 30.00").assertExists()
        val sale = rows("Sale", "saleCode", code).single()
        assertEquals("PENDING" to 180.0, sale.str("status") to sale.str("totalAmount").toDouble())
        assertEquals("PENDING", rows("Appointment", "appointmentCode", code).single().str("status"))
        assertEquals(1, rows("SaleItem", "saleId", sale.str("id")).size)
        assertEquals("PENDING", rows("Payment", "saleId", sale.str("id")).single().str("status"))
    }

    @Test
    fun j12_downpaymentSuccessConfirmsAndAFailedOneCancels() {
        start()
        openDate("Jun Santos", "Hot Towel Shave - ₱ 200", futureDay(26, DayOfWeek.MONDAY))
        val paid = pick()
        checkout()
        click(proceed)
        val view = loadedWebView()
        assertTrue(shadowOf(view).lastLoadedUrl.startsWith("${AppConfig.paymentApiUrl}/checkout/"))
        val success = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("norvenex://payment-success"); override fun isForMainFrame() = true; override fun isRedirect() = true
            override fun hasGesture() = false; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        }
        rule.runOnUiThread { view.webViewClient.shouldOverrideUrlLoading(view, success) }
        waitFor(hasText("Booking Confirmed!"))
        assertEquals("SCHEDULED", rows("Appointment", "appointmentCode", paid).single().str("status"))
        assertEquals("PAID", rows("Sale", "saleCode", paid).single().str("downPaymentStatus"))
        click("Okay"); click("Book")

        openDate("Jun Santos", "Classic Haircut - ₱ 250", futureDay(27, DayOfWeek.MONDAY))
        val failed = pick()
        checkout()
        click(proceed)
        settleCheckout(shadowOf(loadedWebView()).lastLoadedUrl.substringAfterLast('/'), "failed")
        waitFor(hasText("Payment transaction has failed."))
        waitFor(hasText(proceed))
        rule.waitUntil(15_000) { rows("Appointment", "appointmentCode", failed).single().str("status") == "CANCELLED" }
        assertEquals("CANCELLED", rows("Sale", "saleCode", failed).single().str("status"))
    }

    @Test
    fun j13_leavingTheBookTabAfterCheckoutDeletesTheReservation() {
        start()
        openDate("Marco Reyes", "Haircut & Beard Trim - ₱ 350", futureDay(29, DayOfWeek.SUNDAY))
        val code = pick()
        checkout()
        assertEquals(1, rows("Appointment", "appointmentCode", code).size)
        click("Home")
        rule.waitUntil(15_000) { rows("Appointment", "appointmentCode", code).isEmpty() }
        assertTrue(rows("Sale", "saleCode", code).isEmpty())
    }
}
