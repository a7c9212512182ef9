/*
 * Checks the schedule step's calendar and slot rules without the database. show builds a
 * BookingViewModel, cancels its viewModelScope, which stops any coroutine launched there, and
 * applies the test's selections. It then sets its private MutableStateFlows by reflection through
 * put and renders ScheduleSelectionScreen in the activity. tenth always falls in the next month,
 * so tests click ">" once before choosing a day. The last test calls the date parsers directly.
 */
package com.cyrivel.norvenex.booking

import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.lifecycle.viewModelScope
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrivel.norvenex.MainActivity
import com.cyrivel.norvenex.booking.AppointmentStatus.*
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.datetime.*
import kotlinx.datetime.DateTimeUnit.Companion.DAY
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours

/** The schedule step's calendar and slot rules, on a view model whose flows the test sets. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h2000dp")
class BookingRulesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val tz = TimeZone.of("GMT+8")
    private val today = Clock.System.todayIn(tz)
    private val tenth = today.plus(1, DateTimeUnit.MONTH).let { LocalDate(it.year, it.month, 10) }
    private val barber = Barber("cb", firstName = "Rita", lastName = "Rules")
    private fun service(minutes: Int) = Service("s$minutes", "Cut", 100.0, minutes)
    /**
     * Day numbers come from isoDayNumber % 7, which maps Sunday (7) to 0 and leaves Monday at 1.
     * Start and end are minutes from midnight.
     */
    private fun schedule(d: LocalDate, start: Int, end: Int, off: Boolean = false) = BarberSchedule("s", barber.id, d.dayOfWeek.isoDayNumber % 7, start, end, off, "", "")
    private fun appt(d: LocalDate, start: Int, end: Int, status: AppointmentStatus) =
        Appointment("a$start", "", "", "c", barber.id, "s", "APT-$start", status, "${d}T00:00:00.000Z", start, end)

    /**
     * Reads the private field named "_" + flow and overwrites its value. A renamed field throws
     * NoSuchFieldException, and the cast is unchecked.
     */
    private fun BookingViewModel.put(flow: String, value: Any) =
        (BookingViewModel::class.java.getDeclaredField("_$flow").apply { isAccessible = true }.get(this) as MutableStateFlow<Any>).let { it.value = value }

    /** The schedule step for [barber] and a [minutes]-long service, after [setup]. */
    private fun show(minutes: Int, cutoffHours: Int, vararg schedules: BarberSchedule, setup: BookingViewModel.() -> Unit = {}) {
        val vm = BookingViewModel().apply {
            // The barber is selected before setup runs so setup's picks belong to it. The service
            // is selected afterwards, so it is the one slots are computed for.
            viewModelScope.cancel(); selectBarber(barber); setup(); selectService(service(minutes))
            // Set after setup, so these values override anything setup or the selections left in
            // those flows.
            put("bookingCutoffHours", cutoffHours); put("barberSchedules", schedules.toList())
        }
        rule.runOnUiThread { rule.activity.setContent { ScheduleSelectionScreen(vm, {}, {}) } }
    }

    private fun day(n: Int) = rule.onNode(hasText("$n") and hasClickAction())
    private fun slots() = rule.onAllNodes(hasClickAction() and hasText("M - ", substring = true)).fetchSemanticsNodes()
        .map { it.config[SemanticsProperties.Text].first().text }
    /**
     * Converts minutes to the app's label. 600 gives (10 + 11) % 12 + 1 = 10, so "10:00AM". 780
     * gives 1, so "1:00PM". 0 gives 12, so "12:00AM".
     */
    private fun time(m: Int) = "${(m / 60 + 11) % 12 + 1}:${(m % 60).toString().padStart(2, '0')}${if (m < 720) "AM" else "PM"}"
    /**
     * Builds the label of a 15-minute slot starting at m.
     */
    private fun slot(m: Int) = rule.onNodeWithText("${time(m)} - ${time(m + 15)}")

    @Test
    fun calendarDisablesDaysBeforeTheCutoffTheDayOffAndBlockedDates() {
        // A cutoff of 24 hours per day until the tenth ends at the current time on the tenth, so
        // the 9th is disabled and the tenth stays selectable. The day-off schedule is for the
        // 12th's weekday, so the 19th is disabled too. The blocked date is the 13th.
        show(30, 24 * today.daysUntil(tenth), schedule(tenth.plus(2, DAY), 600, 1200, off = true)) {
            put("barberBlockedDates", mapOf(barber.id to setOf("${tenth.plus(3, DAY)}")))
        }
        rule.onNodeWithText(">").performClick()
        listOf(9, 12, 13, 19).forEach { day(it).assertIsNotEnabled() }
        listOf(10, 11, 14).forEach { day(it).assertIsEnabled() }
    }

    @Test
    fun slotsStepFifteenMinutesInsideTheScheduleAndSkipBookedCartAndOwnOverlaps() {
        show(30, 0, schedule(tenth, 600, 750)) {
            // In the cart: 11:00–11:15, and the item being edited (the last picked) at 10:00
            selectService(service(15)); selectDate("$tenth"); selectTimeSlot(TimeSlot("", 660)) {}
            prepareNewBooking(); selectBarber(barber)
            selectService(service(30)); selectDate("$tenth"); selectTimeSlot(TimeSlot("", 600)) {}
            // The scheduled 630–660 booking blocks those times, while the cancelled 720–750 one
            // does not.
            put("bookedAppointments", listOf(appt(tenth, 630, 660, SCHEDULED), appt(tenth, 720, 750, CANCELLED)))
            put("userAppointments", listOf(appt(tenth, 690, 705, PENDING), appt(tenth.plus(1, DAY), 600, 630, SCHEDULED)))
        }
        rule.onNodeWithText(">").performClick()
        day(10).performClick()
        // Candidates step by 15 within 600–750 for a 30-minute service. 600 is the item being
        // edited. 615, 630 and 645 hit the 630–660 booking. 660 hits the cart's 660–675 item. 675
        // and 690 hit the pending 690–705. 705 and 720 are free, and 735 would end past 750.
        assertEquals(listOf("10:00AM - 10:30AM", "11:45AM - 12:15PM", "12:00PM - 12:30PM"), slots())
    }

    @Test
    fun todayOffersOnlySlotsFromNowPlusTheCutoff() {
        // Current minute of the day in GMT+8.
        val now = Clock.System.now().toLocalDateTime(tz).let { it.hour * 60 + it.minute }
        val limit = now + 120
        show(15, 2, schedule(today, 0, 1440))
        // Past 22:00 the cutoff falls on tomorrow, so today itself is disabled
        if (limit >= 1440) return day(today.day).assertIsNotEnabled().let {}
        day(today.day).performClick()
        // The last quarter hour before the limit. For example, a limit of 847 gives 846 / 15 * 15
        // = 840, which must be hidden.
        val before = (limit - 1) / 15 * 15
        slot(before).assertDoesNotExist()
        // One step past the first quarter hour at or after the limit, so it exists whichever way
        // the cutoff is rounded. For example, 847 gives 855 + 15 = 870. It is checked only when
        // its 15-minute slot ends by 1440.
        val after = (limit + 14) / 15 * 15 + 15
        if (after <= 1425) slot(after).assertExists()
    }

    @Test
    fun aCutoffEndingOnALaterDayHidesThatDaysEarlierSlots() {
        val now = Clock.System.now()
        // Whole hours that end between 14:00 and 15:00 two days ahead
        val hours = ((LocalDateTime(today.plus(2, DAY), LocalTime(14, 0)).toInstant(tz) - now).inWholeMinutes + 59) / 60
        val cutoff = now.plus(hours.hours).toLocalDateTime(tz)
        show(15, hours.toInt(), schedule(cutoff.date, 0, 1440))
        // Two days ahead can be in the next month.
        if (cutoff.month != today.month) rule.onNodeWithText(">").performClick()
        day(cutoff.day).performClick()
        val limit = cutoff.hour * 60 + cutoff.minute
        slot((limit - 1) / 15 * 15).assertDoesNotExist()
        slot((limit + 14) / 15 * 15 + 15).assertExists()
    }

    @Test
    fun appointmentDatesReadAsManilaDates() {
        // A UTC midnight keeps its day. 16:30Z becomes 00:30 the next day in GMT+8. A
        // space-separated time and an explicit +08:00 keep their own date. Text that cannot be
        // parsed yields the epoch day.
        assertEquals(
            listOf("2026-05-17", "2026-05-17", "2026-05-17", "2026-05-17", "2026-05-16", "1970-01-01"),
            listOf("2026-05-17", "2026-05-17T00:00:00.000Z", "2026-05-16T16:30:00Z", "2026-05-16 20:00:00", "2026-05-16T23:00:00+08:00", "soon")
                .map { parseAppointmentLocalDate(it).toString() }
        )
        // Only the date before a space is used. Any other format yields the epoch day.
        assertEquals(listOf("2026-05-17", "1970-01-01"), listOf("2026-05-17 00:00:00", "17/05/2026").map { safeParseLocalDate(it).toString() })
    }
}
