/*
 * Tests the dashboard's pure functions on a fixed day and hand-built DashboardRows, without
 * Android or the database. The sales use several timestamp forms, include one cancelled sale and
 * one walk-in, and payments include two cash rows for the same sale. So each expected figure shows
 * which rows a metric counts and which it leaves out.
 */
package com.cyrivel.norvenex.booking

import com.cyrivel.norvenex.booking.AppointmentStatus.CANCELLED
import com.cyrivel.norvenex.booking.AppointmentStatus.COMPLETED
import com.cyrivel.norvenex.booking.AppointmentStatus.NOSHOW
import com.cyrivel.norvenex.booking.AppointmentStatus.SCHEDULED
import kotlinx.datetime.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test

class DashboardRulesTest {
    private val today = LocalDate(2026, 5, 20) // a Wednesday

    /**
     * Every appointment lasts 30 minutes from start, at 600 unless given.
     */
    private fun appt(id: String, date: String, status: AppointmentStatus, start: Int = 600, customer: String = "cu1") =
        Appointment(id, "", "", customer, "b1", "sv1", "A-$id", status, date, start, start + 30)

    /**
     * Status defaults to COMPLETED and source to BOOKING.
     */
    private fun sale(id: String, at: String, total: Double, status: String = "COMPLETED", customer: String = "cu1", source: String = "BOOKING") =
        Sale(id, "S-$id", customer, "b1", total, 0.0, total, at, at, source = source, status = status)

    /**
     * Every payment is PAID for 100.0, and only method varies.
     */
    private fun pay(id: String, sale: String, method: String) = Payment(id, sale, 100.0, 0.0, method = method, status = "PAID")

    private val rows = DashboardRows(
        sales = listOf(
            sale("s1", "2026-05-20T02:00:00Z", 300.0),
            sale("s2", "2026-05-19T16:30:00Z", 200.0, customer = "cu2", source = "WALK_IN"), // 00:30 on the 20th in Manila
            sale("s3", "2026-05-20T03:00:00Z", 999.0, status = "CANCELLED"),
            sale("s4", "2026-05-18T03:00:00+00:00", 100.0),
            sale("s5", "2026-05-10T03:00:00Z", 50.0)
        ),
        saleItems = listOf(
            SaleItem("i1", "s1", "sv1", price = 300.0, subtotal = 300.0),
            SaleItem("i2", "s2", "sv2", price = 200.0, subtotal = 200.0),
            SaleItem("i3", "s3", "sv2", price = 999.0, subtotal = 999.0)
        ),
        payments = listOf(pay("p1", "s1", "GCASH"), pay("p2", "s2", "CASH"), pay("p3", "s2", "CASH"), pay("p4", "s3", "GCASH")),
        appointments = listOf(
            appt("a1", "2026-05-20", SCHEDULED), appt("a2", "2026-05-20", COMPLETED, customer = "cu2"),
            appt("a3", "2026-05-20", CANCELLED), appt("a4", "2026-05-20", NOSHOW, 780),
            appt("a5", "2026-05-24", CANCELLED), appt("a6", "2026-04-30", COMPLETED), appt("a7", "2026-05-04", COMPLETED, customer = "cu2")
        ),
        customers = listOf(Customer("cu1", "Carla", "Cruz", 0, ""), Customer("cu2", "Dan", "Diaz", 0, "")),
        services = listOf(Service("sv1", "Haircut", 300.0, 30), Service("sv2", "Shave", 200.0, 30)),
        barbers = listOf(Barber("b1", firstName = "Ben", lastName = "Bautista"))
    )

    @Test
    fun periodBoundsRunFromTodayMondayOrFirstOfMonth() {
        // Today is a single day, This Week runs Monday to Sunday, and This Month runs from the
        // first to the last day, including a leap-year February.
        assertEquals(today to today, dashboardPeriodBounds("Today", today))
        assertEquals(LocalDate(2026, 5, 18) to LocalDate(2026, 5, 24), dashboardPeriodBounds("This Week", today))
        assertEquals(LocalDate(2026, 5, 1) to LocalDate(2026, 5, 31), dashboardPeriodBounds("This Month", today))
        assertEquals(LocalDate(2028, 2, 1) to LocalDate(2028, 2, 29), dashboardPeriodBounds("This Month", LocalDate(2028, 2, 29)))
    }

    @Test
    fun metricsCountCompletedSalesAndStatusesInThePeriod() {
        val day = computeDashboardMetrics("Today", today, rows)
        // 300 from s1 plus 200 from s2, which falls on this day in GMT+8. Cancelled s3 is left
        // out.
        assertEquals(500.0, day.todaySales, 0.001)
        // One appointment each for scheduled, completed, cancelled and no-show (a1–a4).
        // cancellationsTotal is 2 though only a3 is a cancelled appointment today, and the other
        // cancelled row today is sale s3. The two completed transactions are s1 and s2.
        assertEquals(listOf(1, 1, 1, 1, 2, 2), with(day) {
            listOf(scheduledAppointments, completedAppointments, cancellationsAppointments, noShows, cancellationsTotal, completedTransactions)
        })
        assertEquals(listOf("Haircut" to 300.0, "Shave" to 200.0), day.revenueByService.map { it.service to it.revenue })
        assertEquals(listOf(BarberRevenue("Ben Bautista", 500.0, 2)), day.revenueByBarber)
        assertEquals(listOf("CASH", "GCASH"), day.paymentMethods.map { it.method })
        // Percentages across methods sum to 100.
        assertEquals(100.0, day.paymentMethods.sumOf { it.percentage }, 1e-9)
        assertEquals(setOf(WalkInVsApptEntry("Appointment", 1, 300.0), WalkInVsApptEntry("Walk-in", 1, 200.0)), day.walkInVsAppointments.toSet())
        // a1, a2 and a3 all start at 600, yet 10 AM counts 2, and a3 is the cancelled one. a4 at
        // 780 gives the 1 PM entry.
        assertEquals(listOf(PeakHourEntry("10 AM", 2), PeakHourEntry("1 PM", 1)), day.peakHours)
        assertEquals(listOf(TopCustomerEntry(1, "Carla Cruz", 1, 300.0), TopCustomerEntry(2, "Dan Diaz", 1, 200.0)), day.topCustomers)

        val week = computeDashboardMetrics("This Week", today, rows)
        // The week adds s4 on its Monday: 300 + 200 + 100 = 600 across 3 transactions.
        assertEquals(600.0 to 3, week.todaySales to week.completedTransactions)
        // The week's cancelled appointments are a3 and a5, the latter on its Sunday.
        assertEquals(2, week.cancellationsAppointments)
        val month = computeDashboardMetrics("This Month", today, rows)
        // The month adds s5: 600 + 50 = 650.
        assertEquals(650.0, month.todaySales, 0.001)
        // Only customer cu2 has two completed appointments in the month (a2 and a7). a6 falls in
        // the month before.
        assertEquals(listOf(VisitFrequencyEntry("2-3 visits", 1, 100.0)), month.visitFrequency)
        assertEquals(100.0, month.paymentMethods.sumOf { it.percentage }, 1e-9)
    }

    @Test
    fun ownerDayTimeRangeUsesTwelveHourClock() {
        // 810 is 13:30, shown as 1:30 PM, and 885 is 14:45. Minute 0 is 12:00 AM and 720 is 12:00
        // PM.
        assertEquals("1:30 PM - 2:45 PM", formatOwnerDayTimeRange(810, 885))
        assertEquals("12:00 AM - 12:00 PM", formatOwnerDayTimeRange(0, 720))
        assertEquals("9:05 AM - 11:59 PM", formatOwnerDayTimeRange(545, 1439))
    }
}
