package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.postgrest.from
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/** The rows the owner's figures are computed from. */
data class DashboardRows(
    val sales: List<Sale> = emptyList(),
    val saleItems: List<SaleItem> = emptyList(),
    val payments: List<Payment> = emptyList(),
    val appointments: List<Appointment> = emptyList(),
    val customers: List<Customer> = emptyList(),
    val services: List<Service> = emptyList(),
    val barbers: List<Barber> = emptyList()
)

val dashboardPeriods = listOf("Today", "This Week", "This Month")

/** The rows the view model does not hold already (it loads sales, customers, services and barbers at sign-in). */
suspend fun loadDashboardRows() = DashboardRows(
    saleItems = supabase.from("SaleItem").select().decodeList(),
    payments = supabase.from("Payment").select().decodeList(),
    appointments = supabase.from("Appointment").select().decodeList()
)

/** First and last day (inclusive) of "Today", "This Week" (Monday to Sunday) or "This Month". */
fun dashboardPeriodBounds(period: String, today: LocalDate): Pair<LocalDate, LocalDate> = when (period) {
    "This Week" -> today.minus(today.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY).let { it to it.plus(6, DateTimeUnit.DAY) }
    "This Month" -> LocalDate(today.year, today.month, 1).let { it to it.plus(DatePeriod(months = 1)).minus(1, DateTimeUnit.DAY) }
    else -> today to today
}

fun hourLabel(hour: Int) = "${if (hour % 12 == 0) 12 else hour % 12} ${if (hour < 12) "AM" else "PM"}"

/**
 * Sales count by their creation date and only when COMPLETED; appointments count by their date.
 * cancellationsTotal counts every cancelled appointment, whatever its date.
 */
fun computeDashboardMetrics(period: String, today: LocalDate, rows: DashboardRows): DashboardMetrics {
    val (from, to) = dashboardPeriodBounds(period, today)
    fun inPeriod(date: String) = runCatching { parseAppointmentLocalDate(date) }.getOrNull()?.let { it in from..to } == true
    val sales = rows.sales.filter { it.status == "COMPLETED" && inPeriod(it.createdAt) }
    val saleIds = sales.map { it.id }.toSet()
    val appts = rows.appointments.filter { inPeriod(it.appointmentDate) }
    fun count(vararg s: AppointmentStatus) = appts.count { it.status in s }
    fun customerName(id: String) = rows.customers.find { it.id == id }?.let { "${it.firstName} ${it.lastName}" } ?: "Unknown"
    val payments = rows.payments.filter { it.saleId in saleIds }
    val visits = appts.filter { it.status == AppointmentStatus.COMPLETED }.groupingBy { it.customerId }.eachCount()
    return DashboardMetrics(
        period = period,
        todaySales = sales.sumOf { it.totalAmount },
        scheduledAppointments = count(AppointmentStatus.SCHEDULED, AppointmentStatus.CONFIRMED),
        completedAppointments = count(AppointmentStatus.COMPLETED),
        cancellationsAppointments = count(AppointmentStatus.CANCELLED),
        cancellationsTotal = rows.appointments.count { it.status == AppointmentStatus.CANCELLED },
        completedTransactions = sales.size,
        noShows = count(AppointmentStatus.NOSHOW),
        revenueByService = rows.saleItems.filter { it.saleId in saleIds }.groupBy { it.serviceId }.map { (id, items) ->
            ServiceRevenue(rows.services.find { it.id == id }?.name ?: "Unknown", items.sumOf { it.subtotal }, items.sumOf { it.quantity })
        }.sortedByDescending { it.revenue },
        revenueByBarber = sales.groupBy { it.barberId }.map { (id, s) ->
            BarberRevenue(rows.barbers.find { it.id == id }?.name ?: "Unassigned", s.sumOf { it.totalAmount },
                rows.saleItems.count { it.saleId in s.map { x -> x.id } })
        }.sortedByDescending { it.revenue },
        paymentMethods = payments.groupBy { it.method ?: "Unknown" }.map { (m, p) ->
            PaymentMethodShare(m, p.size * 100.0 / payments.size)
        }.sortedByDescending { it.percentage },
        walkInVsAppointments = sales.groupBy { if (it.source == "WALK_IN") "Walk-in" else "Appointment" }.map { (t, s) ->
            WalkInVsApptEntry(t, s.map { it.customerId }.distinct().size, s.sumOf { it.totalAmount })
        },
        peakHours = appts.filter { it.status != AppointmentStatus.CANCELLED && it.status != AppointmentStatus.REJECTED }
            .groupBy { it.startMinutes / 60 }.entries.sortedWith(compareBy({ -it.value.size }, { it.key }))
            .map { PeakHourEntry(hourLabel(it.key), it.value.size) },
        visitFrequency = visits.values.groupBy { if (it == 1) "1 visit" else if (it <= 3) "2-3 visits" else "4+ visits" }
            .map { (f, c) -> VisitFrequencyEntry(f, c.size, c.size * 100.0 / visits.size) }.sortedBy { it.frequency },
        topCustomers = sales.groupBy { it.customerId }.entries.sortedByDescending { e -> e.value.sumOf { it.totalAmount } }
            .take(5).mapIndexed { i, (id, s) -> TopCustomerEntry(i + 1, customerName(id), s.size, s.sumOf { it.totalAmount }) }
    )
}
