package com.cyrivel.norvenex.booking

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlin.time.Clock

fun dashboardToday(): LocalDate = Clock.System.todayIn(TimeZone.of("Asia/Manila"))

fun peso(amount: Double) = "₱" + String.format("%.2f", amount)

@Composable
fun OwnerDashboardScreen(viewModel: BookingViewModel, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var loaded by remember { mutableStateOf(DashboardRows()) }
    val sales by viewModel.allSales.collectAsState()
    val customers by viewModel.allCustomers.collectAsState()
    val services by viewModel.services.collectAsState()
    val barbers by viewModel.barbers.collectAsState()
    val rows = loaded.copy(sales = sales, customers = customers, services = services, barbers = barbers)
    var period by remember { mutableStateOf(dashboardPeriods[0]) }
    var date by remember { mutableStateOf(dashboardToday()) }
    var error by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        try { loaded = loadDashboardRows() } catch (e: Exception) { error = "Could not load data: ${e.message}" }
    }
    val metrics = remember(rows, period) { computeDashboardMetrics(period, dashboardToday(), rows) }
    DashboardPage("Owner Dashboard", onLogout = { scope.launch { logOut(onBack) } }) {
        error?.let { Text(it, color = Color.Red) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            dashboardPeriods.forEach { p ->
                Button(
                    onClick = { period = p },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (p == period) Color(0xFFFFB300) else Color.DarkGray,
                        contentColor = if (p == period) Color.Black else Color.White
                    )
                ) { Text(p, fontSize = 12.sp) }
            }
        }
        MetricSection("Summary (${metrics.period})", listOf(
            "Sales" to peso(metrics.todaySales),
            "Scheduled appointments" to "${metrics.scheduledAppointments}",
            "Completed appointments" to "${metrics.completedAppointments}",
            "Cancelled appointments" to "${metrics.cancellationsAppointments}",
            "Cancellations (all time)" to "${metrics.cancellationsTotal}",
            "Completed transactions" to "${metrics.completedTransactions}",
            "No-shows" to "${metrics.noShows}"
        ))
        MetricSection("Revenue by service", metrics.revenueByService.map { "${it.service} (${it.count})" to peso(it.revenue) })
        MetricSection("Revenue by barber", metrics.revenueByBarber.map { "${it.name} (${it.services})" to peso(it.revenue) })
        MetricSection("Payment methods", metrics.paymentMethods.map { it.method to "%.1f%%".format(it.percentage) })
        MetricSection("Walk-in vs appointment", metrics.walkInVsAppointments.map { "${it.type} (${it.customers})" to peso(it.revenue) })
        MetricSection("Peak hours", metrics.peakHours.map { it.hour to "${it.customers}" })
        MetricSection("Visit frequency", metrics.visitFrequency.map { "${it.frequency} (${it.customers})" to "%.1f%%".format(it.percentage) })
        MetricSection("Top customers", metrics.topCustomers.map { "${it.rank}. ${it.name} (${it.visits})" to peso(it.revenue) })
        DateStepper(date) { date = it }
        OwnerDayView(
            date = date.toString(),
            appointments = rows.appointments.filter { runCatching { parseAppointmentLocalDate(it.appointmentDate) }.getOrNull() == date },
            allCustomers = rows.customers,
            services = rows.services
        )
    }
}

/** A scrolling page with a black title bar holding the title and "Log out"; back also logs out. */
@Composable
fun DashboardPage(title: String, onLogout: () -> Unit, content: @Composable () -> Unit) {
    BackHandler(onBack = onLogout)
    Column(Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState())) {
        Row(
            Modifier.fillMaxWidth().background(Color.Black).padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(title, color = Color(0xFFFFB300), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = onLogout) { Text("Log out", color = Color.White) }
        }
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { content() }
    }
}

@Composable
fun MetricSection(title: String, rows: List<Pair<String, String>>) {
    Column {
        Text(title, fontWeight = FontWeight.Bold, fontSize = 16.sp, color = Color.Black)
        if (rows.isEmpty()) Text("No data", color = Color.Gray, fontSize = 13.sp)
        rows.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, fontSize = 13.sp, color = Color.DarkGray)
                Text(value, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color.Black)
            }
        }
    }
}

@Composable
fun DateStepper(date: LocalDate, onChange: (LocalDate) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { onChange(date.minus(1, DateTimeUnit.DAY)) }) { Text("< Previous day", color = Color.Black) }
        Text(date.toString(), fontWeight = FontWeight.Bold)
        TextButton(onClick = { onChange(date.plus(1, DateTimeUnit.DAY)) }) { Text("Next day >", color = Color.Black) }
    }
}
