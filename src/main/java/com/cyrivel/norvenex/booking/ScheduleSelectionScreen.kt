/*
 * Renders a booking screen where the user picks a day from a month calendar and then a start time,
 * and passes the chosen label and start minute on through a callback. Calendar cells come from the
 * displayed month's first day. A cell is disabled when it falls before the cutoff date, on the
 * selected barber's weekly day off, or on one of that barber's blocked dates. Picking a day
 * reports a yyyy-MM-dd string to the view model. Start times are then built every 15 minutes and
 * filtered against existing bookings, the cart, the customer's own appointments and the hour
 * cutoff. Month navigation and day changes clear the dependent selections, so a day number or slot
 * never carries over to a context it was not picked in.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.ExperimentalTime
import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil
import kotlinx.datetime.Month
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.number
import kotlinx.datetime.todayIn
import kotlinx.datetime.toLocalDateTime

/**
 * Ten hourly slots whose labels match their start minutes since midnight. For example, 13 * 60 =
 * 780 goes with the 01:00PM label.
 */
val mockTimeSlots = listOf(
    TimeSlotItem("10:00AM - 11:00AM", 10 * 60, true),
    TimeSlotItem("11:00AM - 12:00PM", 11 * 60, true),
    TimeSlotItem("12:00PM - 01:00PM", 12 * 60, false),
    TimeSlotItem("01:00PM - 02:00PM", 13 * 60, true),
    TimeSlotItem("02:00PM - 03:00PM", 14 * 60, true),
    TimeSlotItem("03:00PM - 04:00PM", 15 * 60, false),
    TimeSlotItem("04:00PM - 05:00PM", 16 * 60, false),
    TimeSlotItem("05:00PM - 06:00PM", 17 * 60, true),
    TimeSlotItem("06:00PM - 07:00PM", 18 * 60, true),
    TimeSlotItem("07:00PM - 08:00PM", 19 * 60, true)
)

/**
 * Sunday-first order, matching the column index derived from isoDayNumber % 7 and the Sunday-as-0
 * weekday numbers in the schedules.
 */
val daysOfWeek = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")

/**
 * Gregorian rule: a year divisible by 100 is a leap year only if it is also divisible by 400. So
 * 1900 is not a leap year and 2000 is.
 */
fun isLeapYear(year: Int): Boolean = (year % 4 == 0 && year % 100 != 0) || (year % 400 == 0)

/**
 * The when is exhaustive over Month, so it needs no else branch. Only February depends on the leap
 * flag.
 */
fun getDaysInMonth(month: Month, isLeapYear: Boolean): Int = when (month) {
    Month.JANUARY, Month.MARCH, Month.MAY, Month.JULY, Month.AUGUST, Month.OCTOBER, Month.DECEMBER -> 31
    Month.APRIL, Month.JUNE, Month.SEPTEMBER, Month.NOVEMBER -> 30
    Month.FEBRUARY -> if (isLeapYear) 29 else 28
}

/**
 * Holds the displayed month, the chosen day number and the chosen slot as local state. The view
 * model supplies the cutoff hours, schedules, blocked dates and appointment lists.
 * onTimeSlotSelected runs only from the footer action, and only once both a day and a slot are
 * set.
 */
@OptIn(ExperimentalTime::class)
@Composable
fun ScheduleSelectionScreen(
    viewModel: BookingViewModel,
    onBack: () -> Unit,
    onTimeSlotSelected: (TimeSlot) -> Unit
) {
    // Keyed on nothing, so today is read once in GMT+8 when the screen enters composition and is
    // not refreshed past midnight.
    val today = remember { Clock.System.todayIn(TimeZone.of("GMT+8")) }
    // Always the first day of the displayed month. The arrow handlers rebuild it with day 1, so
    // changing months never produces an invalid day.
    var currentMonthDate by remember { mutableStateOf(LocalDate(today.year, today.month, 1)) }
    // Only a day-of-month number, tied to whichever month is displayed. That is why each month
    // change resets it to null.
    var selectedDate by remember { mutableStateOf<Int?>(null) }
    var selectedTimeSlot by remember { mutableStateOf<TimeSlotItem?>(null) }

    val currentYear = currentMonthDate.year
    val currentMonth = currentMonthDate.month
    // The enum name is turned into a title. For example, MARCH becomes March.
    val monthName = currentMonth.name.lowercase().replaceFirstChar { it.uppercase() }

    // Dates before now + cutoff hours cannot be booked
    val cutoffHours by viewModel.bookingCutoffHours.collectAsState()
    // Recomputed only when cutoffHours changes. The value is formatted as a Duration string, so 24
    // becomes "24h", which is 24 hours from the current instant.
    val cutoffInstant = remember(cutoffHours) {
        Clock.System.now().plus(Duration.parse("${cutoffHours}h"))
    }
    // The cutoff instant is turned into GMT+8 wall-clock time, the same zone used for today and
    // for now, so date comparisons stay in one zone.
    val cutoffLocalDateTime = remember(cutoffInstant) {
        cutoffInstant.toLocalDateTime(TimeZone.of("GMT+8"))
    }
    // Whole days before this date are disabled. For example, with a 24h cutoff at 21:00, the date
    // one day ahead is the first one enabled. Hours within that day are checked later.
    val cutoffLocalDate = cutoffLocalDateTime.date

    // Equal to currentMonthDate, rebuilt from its year and month to get the weekday of day 1.
    val firstDayOfMonth = LocalDate(currentYear, currentMonth, 1)
    // Sunday-first column index: ISO Sunday (7) becomes 0
    val startDayIndex = firstDayOfMonth.dayOfWeek.isoDayNumber % 7

    // For example, February 2024 gives 29 and February 2023 gives 28.
    val daysInMonthInt = getDaysInMonth(currentMonth, isLeapYear(currentYear))

    // Keyed on currentMonthDate alone. startDayIndex and daysInMonthInt both derive from it, so no
    // other key is needed.
    val calendarCells = remember(currentMonthDate) {
        buildList {
            repeat(startDayIndex) { add(null) }
            for (i in 1..daysInMonthInt) {
                add(i)
            }
            // The list is padded with nulls up to a multiple of 7, so chunked(7) yields only full
            // weeks. For example, a 31-day month starting on Wednesday has 3 leading nulls, giving
            // 34 cells, and one more null brings it to 35.
            var remainder = this.size % 7
            while (remainder != 0) {
                add(null)
                remainder = this.size % 7
            }
        }
    }

    // The outer column splits the screen between a scrolling content area and the footer below it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFE5E5E5)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the scrolling area the height left over after the footer, so the footer
        // stays on screen however long the content grows.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable {
                            // Going back from month 1 wraps to month 12 of the previous year.
                            // Otherwise the month number is simply decremented.
                            val currMonthNum = currentMonthDate.month.number
                            val newMonthNum = if (currMonthNum == 1) 12 else currMonthNum - 1
                            val newYear = if (currMonthNum == 1) currentMonthDate.year - 1 else currentMonthDate.year
                            currentMonthDate = LocalDate(newYear, newMonthNum, 1)
                            // Both selections are cleared, so the same day number is not silently
                            // reused in the new month and a slot from the old day cannot be
                            // submitted.
                            selectedDate = null
                            selectedTimeSlot = null
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text("<", fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(16.dp))
                Text(
                    text = "$monthName $currentYear",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.width(16.dp))
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(Color.White)
                        .clickable {
                            // Going forward from month 12 wraps to month 1 of the next year.
                            // Otherwise the month number is incremented.
                            val currMonthNum = currentMonthDate.month.number
                            val newMonthNum = if (currMonthNum == 12) 1 else currMonthNum + 1
                            val newYear = if (currMonthNum == 12) currentMonthDate.year + 1 else currentMonthDate.year
                            currentMonthDate = LocalDate(newYear, newMonthNum, 1)
                            selectedDate = null
                            selectedTimeSlot = null
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(">", fontWeight = FontWeight.Bold)
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, Color.Gray)
                    .background(Color.White)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, Color.Gray),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each header label takes weight 1f, just as each day cell does, so the seven
                    // labels line up with the seven cells of every week row.
                    daysOfWeek.forEach { day ->
                        Text(
                            text = day,
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 8.dp),
                            fontSize = 8.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                // Every chunk has exactly seven entries, because the cell list was padded to a
                // multiple of 7.
                val weeks = calendarCells.chunked(7)
                weeks.forEach { weekDays ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        weekDays.forEach { day ->
                            val cellDate = day?.let { LocalDate(currentYear, currentMonth, it) }
                            // Padding cells are never before the cutoff. The comparison is by date
                            // only. With a 24h cutoff reached at 21:00, today is disabled and
                            // tomorrow is enabled, even though most of tomorrow's hours are later
                            // filtered out.
                            val isBeforeCutoff = cellDate != null && cellDate < cutoffLocalDate
                            // When nothing is selected, null == null makes every padding cell
                            // count as selected. The background check handles this by testing day
                            // == null first.
                            val isSelected = selectedDate == day

                            // These flows are collected inside every cell, so any change to
                            // schedules, blocked dates or the chosen barber recomposes the grid.
                            val barberSchedules by viewModel.barberSchedules.collectAsState()
                            val barberBlockedDates by viewModel.barberBlockedDates.collectAsState()
                            val selectedBarber = viewModel.uiState.collectAsState().value.selectedBarber

                            // A weekday counts as off only when a schedule entry for this barber
                            // and weekday has isDayOff set. A weekday with no entry at all stays
                            // enabled.
                            val isBarberOff = remember(barberSchedules, selectedBarber, cellDate) {
                                if (cellDate == null || selectedBarber == null) false
                                else {
                                    // Schedules store Sunday as 0
                                    val jsDay = cellDate.dayOfWeek.isoDayNumber % 7
                                    // any returns true as soon as one matching entry is off.
                                    barberSchedules.any { it.barberId == selectedBarber.id && it.dayOfWeek == jsDay && it.isDayOff }
                                }
                            }

                            // Blocked dates are looked up per barber id as zero-padded yyyy-MM-dd
                            // strings. For example, month 3 and day 5 become -03-05 after the
                            // year. A barber with no entry in the map is treated as not blocked.
                            val isBlockedDate = remember(barberBlockedDates, selectedBarber, cellDate) {
                                if (cellDate == null || selectedBarber == null) false
                                else {
                                    val formattedDate = "${cellDate.year}-${cellDate.month.number.toString().padStart(2, '0')}-${cellDate.dayOfMonth.toString().padStart(2, '0')}"
                                    barberBlockedDates[selectedBarber.id]?.contains(formattedDate) == true
                                }
                            }

                            // Any one of the three conditions disables the cell, both for clicks
                            // and for styling.
                            val isDisabled = isBeforeCutoff || isBarberOff || isBlockedDate

                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .border(0.5.dp, Color.Gray)
                                    .background(
                                        when {
                                            // This branch must come before isSelected, because
                                            // empty padding cells also compare equal to a null
                                            // selection.
                                            day == null -> Color(0xFFF5F5F5)
                                            isSelected -> Color.Gray
                                            isDisabled -> Color(0xFFE0E0E0)
                                            else -> Color.White
                                        }
                                    )
                                    .clickable(enabled = day != null && !isDisabled) {
                                        // A new day clears the slot, since the slot list depends
                                        // on the date and the old slot may not exist on the new
                                        // day.
                                        selectedDate = day
                                        selectedTimeSlot = null
                                        // day is non-null here, because the clickable is enabled
                                        // only for non-null cells. The string uses the same
                                        // yyyy-MM-dd padding as the blocked-date lookup.
                                        val formattedDate = "$currentYear-${currentMonth.number.toString().padStart(2, '0')}-${day.toString().padStart(2, '0')}"
                                        // The view model is told about the date as a string. Which
                                        // lists it reloads in response is handled there.
                                        viewModel.selectDate(formattedDate)
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // Padding cells keep only their background and show no number.
                                if (day != null) {
                                    Text(
                                        text = day.toString(),
                                        color = when {
                                            isSelected -> Color.White
                                            isDisabled -> Color.Gray
                                            else -> Color.Black
                                        },
                                        fontWeight = if (isDisabled) FontWeight.Normal else FontWeight.Bold
                                    )
                                    // The green strip appears only on days that can be booked.
                                    if (!isDisabled) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .height(4.dp)
                                                .background(Color(0xFF39D000))
                                                .align(Alignment.BottomCenter)
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
            Text(
                text = "Time",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(8.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                border = BorderStroke(1.dp, Color.LightGray)
            ) {
                Column(modifier = Modifier.padding(bottom = 16.dp)) {
                    // This heading shows, for example, March 5 followed by the year. Without a
                    // selection it shows a prompt.
                    Text(
                        text = if (selectedDate != null) "$monthName $selectedDate, $currentYear" else "Select a Date",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp),
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center
                    )
                    Divider(thickness = 1.dp, color = Color.LightGray)

                    // Slots are computed only after a day is chosen. When selectedDate becomes
                    // null, this branch leaves composition and its remembered values are dropped.
                    if (selectedDate != null) {
                        val bookedList by viewModel.bookedAppointments.collectAsState()
                        val cartItems by viewModel.cartItems.collectAsState()
                        // This value is read without collectAsState. Updates to uiState still
                        // recompose this scope through the collectAsState calls below it.
                        val selectedBarber = viewModel.uiState.value.selectedBarber
                        val barberSchedules by viewModel.barberSchedules.collectAsState()

                        // Same zero-padded yyyy-MM-dd form the cell click sends to selectDate, so
                        // cart dates and parsed dates compare against one format.
                        val formattedDate = "$currentYear-${currentMonth.number.toString().padStart(2, '0')}-${selectedDate.toString().padStart(2, '0')}"

                        // The current time is captured when the day changes and is not refreshed
                        // while the same day stays selected.
                        val nowLocalDateTime = remember(selectedDate) {
                            Clock.System.now().toLocalDateTime(TimeZone.of("GMT+8"))
                        }
                        // Minutes since midnight. For example, at 21:00 this is 1260, and with a
                        // 24h cutoff the limit below becomes 1440 + 1260 = 2700. On tomorrow's
                        // date a slot needs 1440 + start >= 2700, so start >= 1260, which is
                        // 9:00PM.
                        val currentMinutes = nowLocalDateTime.hour * 60 + nowLocalDateTime.minute
                        // Earliest start (in minutes of the day) still bookable today
                        val cutoffTimeLimit = cutoffHours * 60 + currentMinutes

                        val userAppointmentsList by viewModel.userAppointments.collectAsState()
                        val selectedService = viewModel.uiState.collectAsState().value.selectedService
                        // Without a selected service, each slot is assumed to last 60 minutes,
                        // both for generating slots and for the overlap checks.
                        val duration = selectedService?.durationMinutes ?: 60
                        // The cart item with this code is skipped in the cart overlap check, so
                        // the appointment being edited does not block its own time.
                        val pendingAppointmentCode = viewModel.uiState.collectAsState().value.pendingAppointmentCode

                        val selectedDateObj = remember(selectedDate) {
                            // The !! holds because this block is composed only while selectedDate
                            // is non-null.
                            LocalDate(currentYear, currentMonth, selectedDate!!)
                        }
                        // Sunday is mapped to 0 to match the weekday numbers stored in the
                        // schedules.
                        val dayOfWeekVal = selectedDateObj.dayOfWeek.isoDayNumber % 7

                        // Takes the first entry for this barber and weekday. The result is null
                        // when no barber is chosen or no entry exists, and the generator then
                        // falls back to its default hours.
                        val barberSchedule = remember(barberSchedules, selectedBarber, dayOfWeekVal) {
                            if (selectedBarber != null) {
                                barberSchedules.find { it.barberId == selectedBarber.id && it.dayOfWeek == dayOfWeekVal }
                            } else {
                                null
                            }
                        }
                        // A missing schedule is treated as a working day.
                        val isDayOff = barberSchedule?.isDayOff ?: false

                        // The keys cover every input the generator and filters read. isDayOff is
                        // not listed but derives from barberSchedule, which is.
                        val availableTimeSlots = remember(
                            bookedList,
                            cartItems,
                            userAppointmentsList,
                            cutoffHours,
                            selectedDate,
                            barberSchedule,
                            formattedDate,
                            duration,
                            pendingAppointmentCode
                        ) {
                            // An empty list here also selects the day-off message in the
                            // empty-state text.
                            if (isDayOff) {
                                emptyList()
                            } else {
                                // Slots start every 15 minutes and must fit the service duration
                                val generated = mutableListOf<TimeSlotItem>()
                                if (barberSchedule != null) {
                                    // startTime and endTime are minutes since midnight. A slot is
                                    // kept only if it ends by endTime. With hours 540 to 1020 and
                                    // a 45-minute service, the last start is 975 (4:15PM), because
                                    // 990 + 45 = 1035 passes the end.
                                    var current = barberSchedule.startTime
                                    while (current + duration <= barberSchedule.endTime) {
                                        val startH = current / 60
                                        val startM = current % 60
                                        // The 24-hour value is converted to a 12-hour label: hour
                                        // 13 becomes 1 PM, 12 stays 12 PM, and 0 becomes 12 AM.
                                        // For example, 810 minutes is 1:30PM, and with 60 minutes
                                        // added the end is 2:30PM.
                                        val startAmPm = if (startH >= 12) "PM" else "AM"
                                        val startH12 = if (startH > 12) startH - 12 else if (startH == 0) 12 else startH
                                        val startStr = "$startH12:${startM.toString().padStart(2, '0')}$startAmPm"
                                        val endTotal = current + duration
                                        val endH = endTotal / 60
                                        val endM = endTotal % 60
                                        val endAmPm = if (endH >= 12) "PM" else "AM"
                                        val endH12 = if (endH > 12) endH - 12 else if (endH == 0) 12 else endH
                                        val endStr = "$endH12:${endM.toString().padStart(2, '0')}$endAmPm"
                                        // Every generated slot is created with true as its flag.
                                        // Whether a slot is shown is decided by the filter below.
                                        generated.add(TimeSlotItem("$startStr - $endStr", current, true))
                                        current += 15
                                    }
                                } else {
                                    // Without a schedule, offer 10:00 to 20:00
                                    var current = 600
                                    while (current + duration <= 1200) {
                                        val startH = current / 60
                                        val startM = current % 60
                                        val startAmPm = if (startH >= 12) "PM" else "AM"
                                        val startH12 = if (startH > 12) startH - 12 else if (startH == 0) 12 else startH
                                        val startStr = "$startH12:${startM.toString().padStart(2, '0')}$startAmPm"
                                        val endTotal = current + duration
                                        val endH = endTotal / 60
                                        val endM = endTotal % 60
                                        val endAmPm = if (endH >= 12) "PM" else "AM"
                                        val endH12 = if (endH > 12) endH - 12 else if (endH == 0) 12 else endH
                                        val endStr = "$endH12:${endM.toString().padStart(2, '0')}$endAmPm"
                                        generated.add(TimeSlotItem("$startStr - $endStr", current, true))
                                        current += 15
                                    }
                                }

                                // Each slot is treated as the half-open range start to start +
                                // duration. Two ranges overlap when each starts before the other
                                // ends, so back-to-back bookings pass. For example, 600–660
                                // against an appointment at 660–720 does not overlap, because 660
                                // > 660 is false.
                                generated.filter { slot ->
                                    val requestedStart = slot.startMinutes
                                    val requestedEnd = slot.startMinutes + duration

                                    // Only PENDING, SCHEDULED and CONFIRMED appointments block a
                                    // slot. Appointments in any other status leave the time open.
                                    val barberOverlap = bookedList.any { appt ->
                                        (appt.status == AppointmentStatus.PENDING ||
                                            appt.status == AppointmentStatus.SCHEDULED ||
                                            appt.status == AppointmentStatus.CONFIRMED) &&
                                            requestedStart < appt.endMinutes &&
                                            requestedEnd > appt.startMinutes
                                    }
                                    // The checks run in order, and the first overlap found rejects
                                    // the slot without running the later ones.
                                    if (barberOverlap) return@filter false

                                    // Items already in the cart, except the one being edited
                                    val cartOverlap = cartItems.any { item ->
                                        item.appointmentCode != pendingAppointmentCode &&
                                            item.date == formattedDate &&
                                            requestedStart < item.timeSlot.startMinutes + item.service.durationMinutes &&
                                            requestedEnd > item.timeSlot.startMinutes
                                    }
                                    // A cart item blocks a slot only on the same formatted date.
                                    // Its end is its start plus its own service duration.
                                    if (cartOverlap) return@filter false

                                    // The customer's own active appointments block times on the
                                    // same day. Both dates are parsed before they are compared,
                                    // rather than compared as raw strings.
                                    val customerOverlap = userAppointmentsList.any { appt ->
                                        parseAppointmentLocalDate(appt.appointmentDate) == safeParseLocalDate(formattedDate) &&
                                            (appt.status == AppointmentStatus.PENDING ||
                                                appt.status == AppointmentStatus.SCHEDULED ||
                                                appt.status == AppointmentStatus.CONFIRMED) &&
                                            requestedStart < appt.endMinutes &&
                                            requestedEnd > appt.startMinutes
                                    }
                                    // A slot that survives all three overlap checks is finally
                                    // kept or dropped by the hour cutoff below.
                                    if (customerOverlap) return@filter false

                                    // The hour cutoff counts from today's midnight, so it also
                                    // reaches a later date when it passes 1440 (e.g. 24h at 21:00).
                                    nowLocalDateTime.date.daysUntil(selectedDateObj) * 1440 + slot.startMinutes >= cutoffTimeLimit
                                }
                            }
                        }

                        // An empty list has two possible causes, and the message tells them apart:
                        // a barber day off, or every slot filtered out.
                        if (availableTimeSlots.isEmpty()) {
                            val emptyMessage = if (isDayOff) {
                                "The selected barber has a day-off on this day. Please select another date."
                            } else {
                                "No timeslots available for this date. Please select another date."
                            }
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(150.dp)
                                    .padding(16.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(
                                    text = emptyMessage,
                                    color = Color.Gray,
                                    fontSize = 13.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        } else {
                            // The grid is capped at 300dp because it sits inside a vertically
                            // scrolling column, and a vertical lazy grid cannot be measured with
                            // unbounded height.
                            LazyVerticalGrid(
                                columns = GridCells.Fixed(3),
                                modifier = Modifier.heightIn(max = 300.dp),
                                contentPadding = PaddingValues(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                items(availableTimeSlots) { slot ->
                                    Text(
                                        text = slot.text,
                                        modifier = Modifier
                                            .clickable {
                                                // Setting the slot here is what allows the footer
                                                // action to submit.
                                                selectedTimeSlot = slot
                                            }
                                            .padding(8.dp),
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    } else {
                        // This keeps the card at a steady height until a day is chosen.
                        Spacer(Modifier.height(150.dp))
                    }
                }
            }
        }

        // The boolean passed here is true only when both a day and a slot are set.
        WizardFooter(
            onBack,
            {
                // The action repeats this check, so it does nothing unless both selections exist.
                if (selectedDate != null && selectedTimeSlot != null) {
                    // The label joins the month name, day and year with the slot text. The slot's
                    // startMinutes is passed separately, so the time needs no parsing later.
                    val fullDate = "$monthName $selectedDate, $currentYear - ${selectedTimeSlot?.text}"
                    onTimeSlotSelected(TimeSlot(fullDate, selectedTimeSlot!!.startMinutes))
                }
            },
            selectedDate != null && selectedTimeSlot != null
        )
    }
}
