/*
 * Barber dashboard: finds the signed-in user's barber row among the view model's barbers, loads
 * that barber's appointments once, and shows those for a chosen day. A selected completed
 * appointment can get after-service photos, each uploaded to storage and then recorded as an
 * AfterServicePhoto row. Below, a weekly schedule editor and a blocked-dates calendar keep local
 * edits and pass a whole replacement set to the view model on save. Results of loading, uploads
 * and saves all land in the single message line.
 */
package com.cyrivel.norvenex.booking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.postgrest.from
import io.github.jan.supabase.storage.storage
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

private val dayNames = listOf("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday")
/**
 * Half-hour steps counted in minutes after midnight: 12 * 30 = 360 up to 46 * 30 = 1380, which
 * gives 35 choices.
 */
private val timeOptions = (12..46).map { it * 30 } // 6:00 AM to 11:00 PM
/**
 * Formats a zero-length range from minutes to minutes and keeps the text before the " - "
 * separator, which yields a single time label.
 */
private fun timeLabel(minutes: Int) = formatOwnerDayTimeRange(minutes, minutes).substringBefore(" - ")
const val AFTER_SERVICE_PHOTO_BUCKET = "after-service-photos"

@Composable
fun BarberDashboardScreen(viewModel: BookingViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val barbers by viewModel.barbers.collectAsState()
    val customers by viewModel.allCustomers.collectAsState()
    val services by viewModel.services.collectAsState()
    // Read once when the screen enters composition; a later change of account is not picked up
    // here.
    val userId = remember { supabase.auth.currentUserOrNull()?.id }
    // The view model loads the barbers (and schedules, blocked dates) after sign-in.
    val barber = barbers.firstOrNull { it.userId == userId }
    // Holds all of this barber's appointments for every date; the day filter is applied at display
    // time, so stepping dates needs no new query.
    var appointments by remember { mutableStateOf<List<Appointment>>(emptyList()) }
    var date by remember { mutableStateOf(dashboardToday()) }
    var selected by remember { mutableStateOf<Appointment?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val schedules by viewModel.barberSchedules.collectAsState()
    val blocked by viewModel.barberBlockedDates.collectAsState()
    // Keyed on the barber id, so the query runs once the barber row appears and again if it
    // changes; with no matching barber it returns without querying. A failed load keeps the
    // previous list and shows the error.
    LaunchedEffect(barber?.id) {
        val b = barber ?: return@LaunchedEffect
        try {
            appointments = supabase.from("Appointment").select { filter { eq("barberId", b.id) } }.decodeList()
        } catch (e: Exception) {
            message = "Could not load data: ${e.message}"
        }
    }
    val pickPhotos = rememberAfterServicePhotoPicker(maxItems = 5) { photos ->
        val appt = selected ?: return@rememberAfterServicePhotoPicker
        scope.launch {
            message = try {
                val bucket = supabase.storage.from(AFTER_SERVICE_PHOTO_BUCKET)
                photos.forEach { photo ->
                    val path = "${appt.id}/${newRowId()}.jpg"
                    // Each upload is followed at once by its row pointing at the file's public
                    // URL. If a later photo fails, earlier files and rows remain and the message
                    // shows the error instead of the count.
                    bucket.upload(path, photo.readBytes()) { upsert = true }
                    supabase.from("AfterServicePhoto")
                        .insert(AfterServicePhoto(newRowId(), appt.id, bucket.publicUrl(path), formatCurrentDateTimeForWeb()))
                }
                "${photos.size} photo(s) added."
            } catch (e: Exception) {
                "Could not upload photos: ${e.message}"
            }
        }
    }
    DashboardPage("Barber Dashboard", onLogout = { scope.launch { logOut(onBack) } }) {
        message?.let { Text(it, color = Color.DarkGray) }
        // Without a matching barber, nothing shows while the barber list is still empty, and the
        // no-profile text appears only once barbers exist; the return skips the rest of the page.
        val b = barber ?: run {
            if (barbers.isNotEmpty()) Text("No barber profile for this account.", color = Color.DarkGray)
            return@DashboardPage
        }
        Text("Hello, ${b.name}", fontWeight = FontWeight.Bold)
        // A new date also clears the selection, so the photo button cannot act on an appointment
        // from another day.
        DateStepper(date) { date = it; selected = null }
        // Only appointments whose date parses to the chosen day are passed; an unparseable date is
        // dropped instead of throwing.
        OwnerDayView(
            date = date.toString(),
            appointments = appointments.filter { runCatching { parseAppointmentLocalDate(it.appointmentDate) }.getOrNull() == date },
            allCustomers = customers,
            services = services,
            onAppointmentClick = { selected = it }
        )
        selected?.let { appt ->
            Text("Selected: ${appt.appointmentCode}")
            if (appt.status == AppointmentStatus.COMPLETED) Button(
                onClick = pickPhotos,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFB300), contentColor = Color.Black)
            ) { Text("Add photos") }
        }
        WeeklyScheduleEditor(b.id, schedules) { newSchedules ->
            scope.launch { viewModel.updateBarberSchedule(newSchedules, b.id, onSuccess = { message = "Schedule saved." }, onError = { message = "Could not save schedule: $it" }) }
        }
        BlockedDatesEditor(blocked[b.id].orEmpty().toSet()) { dates ->
            scope.launch {
                var error: String? = null
                // The message is chosen after this call returns, from whatever the error callback
                // recorded; no recorded error counts as success.
                viewModel.updateBarberBlockedDates(dates, b.id) { error = it }
                message = error?.let { "Could not save blocked dates: $it" } ?: "Blocked dates saved."
            }
        }
    }
}

@Composable
private fun WeeklyScheduleEditor(barberId: String, schedules: List<BarberSchedule>, onSave: (List<BarberSchedule>) -> Unit) {
    // Keyed on the schedules and the barber id, so unsaved edits are replaced whenever the view
    // model publishes a new schedule list.
    var days by remember(schedules, barberId) {
        mutableStateOf(dayNames.mapIndexed { i, name ->
            val s = schedules.find { it.barberId == barberId && it.dayOfWeek == i }
            // Index i doubles as dayOfWeek, with 0 for Sunday as in dayNames. A day is enabled
            // only if a row exists and is not a day off. Days without a row default to 540 to
            // 1020, that is 9:00 to 17:00. A row from 0 to 1440 or later counts as all day.
            DayState(i, name, s != null && !s.isDayOff, s?.startTime ?: 540, s?.endTime ?: 1020, s != null && s.startTime == 0 && s.endTime >= 1440)
        })
    }
    Text("Weekly schedule", fontWeight = FontWeight.Bold)
    days.forEach { d ->
        fun update(change: (DayState) -> DayState) { days = days.map { if (it.dayOfWeek == d.dayOfWeek) change(it) else it } }
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(d.isEnabled, { v -> update { it.copy(isEnabled = v) } }, Modifier.testTag("enabled-${d.dayOfWeek}"))
                Text(d.name, Modifier.width(96.dp))
                if (d.isEnabled) {
                    Checkbox(d.isAllDay, { v -> update { it.copy(isAllDay = v) } })
                    Text("All day")
                }
            }
            if (d.isEnabled && !d.isAllDay) Row(verticalAlignment = Alignment.CenterVertically) {
                TimeDropdown("start-${d.dayOfWeek}", d.startTime, d.showStartDropdown, { v -> update { it.copy(showStartDropdown = v) } }) { t -> update { it.copy(startTime = t) } }
                Text("  to  ")
                TimeDropdown("end-${d.dayOfWeek}", d.endTime, d.showEndDropdown, { v -> update { it.copy(showEndDropdown = v) } }) { t -> update { it.copy(endTime = t) } }
            }
        }
    }
    // Saves all seven days, each with a new row id and one shared timestamp. All-day days become 0
    // to 1440, and disabled days keep their times but are flagged as days off.
    Button(onClick = {
        val now = formatCurrentDateTimeForWeb()
        onSave(days.map { d ->
            BarberSchedule(newRowId(), barberId, d.dayOfWeek, if (d.isAllDay) 0 else d.startTime, if (d.isAllDay) 1440 else d.endTime, !d.isEnabled, now, now)
        })
    }, colors = ButtonDefaults.buttonColors(containerColor = Color.Black)) { Text("Save schedule", color = Color(0xFFFFB300)) }
}

@Composable
private fun TimeDropdown(tag: String, value: Int, expanded: Boolean, onExpand: (Boolean) -> Unit, onPick: (Int) -> Unit) {
    Box {
        // The label shows the current value even if it is not a half-hour option; tags follow the
        // pattern start-3 for the button and start-3-540 for an item.
        OutlinedButton(onClick = { onExpand(true) }, modifier = Modifier.testTag(tag)) { Text(timeLabel(value), color = Color.Black) }
        DropdownMenu(expanded, onDismissRequest = { onExpand(false) }) {
            timeOptions.forEach { t ->
                DropdownMenuItem(text = { Text(timeLabel(t)) }, onClick = { onPick(t); onExpand(false) }, modifier = Modifier.testTag("$tag-$t"))
            }
        }
    }
}

@Composable
private fun BlockedDatesEditor(saved: Set<String>, onSave: (Set<String>) -> Unit) {
    // Local set of ISO date strings from LocalDate.toString, reset to the saved set whenever a new
    // one arrives.
    var picked by remember(saved) { mutableStateOf(saved) }
    // Always the first of a month, so stepping by one month cannot land on a day the target month
    // lacks.
    var month by remember { mutableStateOf(dashboardToday().let { LocalDate(it.year, it.month, 1) }) }
    Text("Blocked dates", fontWeight = FontWeight.Bold)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { month = month.minus(DatePeriod(months = 1)) }) { Text("<", color = Color.Black) }
        Text("${month.month.name.lowercase().replaceFirstChar { it.uppercase() }} ${month.year}", Modifier.weight(1f))
        TextButton(onClick = { month = month.plus(DatePeriod(months = 1)) }) { Text(">", color = Color.Black) }
    }
    val length = getDaysInMonth(month.month, isLeapYear(month.year))
    // Leading blanks put day 1 under its weekday column, with Sunday first. isoDayNumber runs from
    // Monday 1 to Sunday 7, so % 7 gives 0 blanks for a month starting on Sunday and 3 for one
    // starting on Wednesday.
    val cells = List(month.dayOfWeek.isoDayNumber % 7) { null } + (1..length).map { month.plus(it - 1, DateTimeUnit.DAY) }
    (listOf("S", "M", "T", "W", "T", "F", "S").map { it to null } + cells.map { null to it }).chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            // Header cells carry a letter and no date, and blanks carry neither; only cells with a
            // date get a border, a test tag and a click that toggles that date in picked.
            week.forEach { (head, day) ->
                val isBlocked = day != null && day.toString() in picked
                Box(
                    Modifier.weight(1f).aspectRatio(1f)
                        .background(if (isBlocked) Color(0xFFFFB300) else Color.White)
                        .then(if (day == null) Modifier else Modifier.border(1.dp, Color(0xFFF0F0F0)).testTag("day-$day")
                            .clickable { picked = if (isBlocked) picked - day.toString() else picked + day.toString() }),
                    contentAlignment = Alignment.Center
                ) { Text(head ?: day?.day?.toString() ?: "", color = if (head != null) Color.Gray else Color.Black) }
            }
            // Pads the shorter last row with empty weighted boxes so its cells keep the width of
            // the full rows.
            repeat(7 - week.size) { Box(Modifier.weight(1f)) }
        }
    }
    // Sends the full picked set, not just the changes since the last save.
    Button(onClick = { onSave(picked) }, colors = ButtonDefaults.buttonColors(containerColor = Color.Black)) {
        Text("Save blocked dates", color = Color(0xFFFFB300))
    }
}
