/*
 * Signs in through MainActivity's login screen as the seeded owner or barber and checks the
 * dashboards, waiting on text because data shows up asynchronously. The barber test edits the
 * weekly schedule, the blocked dates and an after-service photo, and after each edit it queries
 * the table that was written. It puts back what it changed: the schedule in a finally block, and
 * the added blocked date and photo row by deleting them. The image pick is simulated by handing a
 * result to the activity and serving bytes through the shadow content resolver.
 */
package com.cyrivel.norvenex.booking

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.cyrivel.norvenex.MainActivity
import com.cyrivel.norvenex.loginThroughUi
import com.cyrivel.norvenex.supabase
import io.github.jan.supabase.postgrest.from
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.net.URI

/** The owner and barber dashboards through MainActivity with the seeded owner and barber (Marco, barber 1). */
@RunWith(AndroidJUnit4::class)
class DashboardsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val marco = "cbarber000000000000000001"

    /**
     * Waits up to 20 seconds for at least one node with exactly this text.
     */
    private fun waitText(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls to the node first, because the dashboards are taller than the screen.
     */
    private fun click(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    private fun clickTag(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    @Test
    fun ownerSeesTodaysFiguresAndDayViews() {
        loginThroughUi(rule, "owner@norvenex.test", "Owner#2026")
        // Seed: today's completed sales are Eli's Classic Haircut (250) and Dan's walk-in Kids Haircut (180);
        // today's appointments: Dan scheduled, Eli completed, Faye cancelled.
        waitText("₱430.00")
        waitText("Eli Garcia") // customers and appointments arrive apart from the sales
        waitText("11:00 AM - 11:30 AM")
        // Moves the day view three days ahead of today.
        repeat(3) { click("Next day >") }
        waitText("2:00 PM - 2:45 PM") // Carla's upcoming Haircut & Beard Trim
        rule.onNodeWithText("Carla Mendoza").assertExists()
    }

    @Test
    fun barberEditsHoursBlocksADateAndAddsAPhoto() {
        loginThroughUi(rule, "barber@norvenex.test", "Barber#2026")
        waitText("Weekly schedule")
        // The tag suffix is the dayOfWeek value, the same number checked on the rows below.
        rule.onNodeWithTag("start-1").assertTextEquals("10:00 AM")
        rule.onNodeWithTag("end-1").assertTextEquals("8:00 PM")
        try {
            clickTag("end-1")
            // The option tag carries minutes, so 1080 selects 6:00 PM.
            clickTag("end-1-1080")
            click("Save schedule")
            waitText("Schedule saved.")
            val rows = runBlocking { supabase.from("BarberSchedule").select { filter { eq("barberId", marco) } }.decodeList<BarberSchedule>() }
            // Saving leaves seven rows, and none keeps a seeded "cschedule" id, so the save wrote
            // new rows in place of the old ones.
            assertEquals(7, rows.size)
            assertTrue(rows.none { it.id.startsWith("cschedule") })
            assertEquals(1080, rows.single { it.dayOfWeek == 1 }.endTime)
            // Day 0 stays a day off after the save.
            assertTrue(rows.single { it.dayOfWeek == 0 }.isDayOff)
        } finally {
            // Sets Monday's end back to 1200 (8:00 PM) even when the checks above fail.
            runBlocking { supabase.from("BarberSchedule").update({ set("endTime", 1200) }) { filter { eq("barberId", marco); eq("dayOfWeek", 1) } } }
        }

        // If today is in month M, the first of M plus two months minus one day is the last day of
        // M+1, the month shown after one ">" click.
        val blocked = dashboardToday().let { LocalDate(it.year, it.month, 1) }.plus(DatePeriod(months = 2)).minus(DatePeriod(days = 1))
        click(">")
        clickTag("day-$blocked")
        click("Save blocked dates")
        waitText("Blocked dates saved.")
        val absent = runBlocking { supabase.from("BarberAbsent").select { filter { eq("barberId", marco) } }.decodeList<BarberAbsent>() }
        // The stored date carries a time suffix, hence startsWith.
        assertTrue(absent.any { it.date.startsWith("$blocked") })
        assertTrue(absent.any { it.date.startsWith("${dashboardToday().plus(DatePeriod(days = 10))}") }) // the seeded one is kept
        // Deletes by the stored form, the date followed by " 00:00:00".
        runBlocking { supabase.from("BarberAbsent").delete { filter { eq("date", "$blocked 00:00:00") } } }

        repeat(7) { click("< Previous day") }
        click("Carla Mendoza") // APT-00001, completed
        click("Add photos")
        // The last byte changes from run to run, so the bytes read back can only match this
        // upload.
        val bytes = byteArrayOf(1, 2, 3, System.nanoTime().toByte())
        val uri = Uri.parse("content://norvenex.test/photo.jpg")
        val activity = rule.activity
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // The photo picker was started for a result. Answering that intent with the registered URI
        // plays the part of the user's pick.
        val started = shadowOf(activity).nextStartedActivityForResult
        rule.runOnUiThread { shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri)) }
        waitText("1 photo(s) added.")
        val photos = runBlocking {
            supabase.from("AfterServicePhoto").select { filter { eq("appointmentId", "cappt00000000000000000001") } }.decodeList<AfterServicePhoto>()
        }
        // The new photo is the only one whose URL lacks "seed/".
        val added = photos.single { "seed/" !in it.imageUrl }
        // Downloads the stored image from its URL and compares it byte for byte.
        assertArrayEquals(bytes, URI(added.imageUrl).toURL().readBytes())
        runBlocking { supabase.from("AfterServicePhoto").delete { filter { eq("id", added.id) } } }
    }
}
