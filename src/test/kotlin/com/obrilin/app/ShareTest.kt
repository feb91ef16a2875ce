/*
 * Tests for the sharing tab, covering three paths: sending chosen habits as plain text through a
 * send intent, exporting them as an iCalendar text, and loading pending shares from the
 * StubServer, which is seeded with JSON. Accepting a share adds its habits to the active list;
 * rejecting it only removes it from pendingShares.
 */
package com.obrilin.app

import android.content.Intent
import com.obrilin.app.domain.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class ShareTest : AppTest() {
    @get:Rule
    val stub = StubServer(
        """{"shares": [
            {"to": "share@obrilin.test", "sender": "Mia", "message": "Probier das", "created_at": "2026-12-01",
             "habits": [{"title": "Wasser trinken", "dimension": "HEALTH"}]},
            {"to": "share@obrilin.test", "sender": "Tom", "habits": [{"title": "Kalt duschen"}]}]}"""
    )

    @Test
    fun shareChosenHabitsWithMessageAsText() {
        launch()
        tab("Teilen")
        // Clicking the evening check-in habit toggles it, so the shared text keeps the other
        // habits and omits that one.
        click("🧭 Abend-Check-in")
        type("Nachricht (optional)", "Macht mit!")
        click("Als Text teilen")
        val intent = sent()
        val text = intent.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", intent.action to intent.type)
        assertTrue(text, text.contains("Macht mit!") && text.contains("10 Minuten gehen") && text.contains("Eine Seite lesen"))
        assertFalse(text.contains("Abend-Check-in"))
    }

    @Test
    fun calendarExportHasOneEventPerHabitDay() {
        // A reminder time that is a word, as an earlier default habit stored it, starts at 09:00 like none.
        val times = mapOf("h-health-walk" to "07:30", "h-spirit-evening" to "evening")
        val state = AppState(preferences = prefs)
        // Reminder times are set by habit id; habits missing from the map get a null time.
        launch(state.copy(habits = state.habits.map { it.copy(reminderTime = times[it.id]) }))
        tab("Teilen")
        type("Wochen (1–12)", "2")
        click("Kalender exportieren")
        val intent = sent()
        val ics = intent.getStringExtra(Intent.EXTRA_TEXT)!!
        assertEquals("text/calendar", intent.type)
        // 3 default habits over 2 weeks of 7 days give 3 × 14 = 42 events, one per habit and day.
        assertEquals(3 * 14, Regex("BEGIN:VEVENT").findAll(ics).count())
        // Only two start times appear: 07:30 for the walk, and 09:00 for both the word time and
        // the null time.
        assertEquals(setOf("073000", "090000"), Regex("DTSTART:\\d{8}T(.*)").findAll(ics).map { it.groupValues[1] }.toSet())
    }

    @Test
    fun pendingSharesLoadAcceptAndReject() {
        // Logs in with the address the seeded shares are sent to, so both shares load.
        val session = launchOnline(stub, "share@obrilin.test")
        tab("Teilen")
        click("Einladungen laden")
        waitFor("2 Einladungen geladen.")
        assertTrue(shown("Mia: Probier das (2026-12-01)"))
        // The first "Annehmen" belongs to the first share, so only the second sender remains
        // pending afterwards.
        click("Annehmen")
        waitFor("Geteilte Habits angenommen.")
        assertTrue(stored().activeHabits.any { it.title == "Wasser trinken" })
        assertEquals(listOf("Tom"), stored().pendingShares.map { it.senderName })
        click("Ablehnen")
        waitFor("Share abgelehnt.")
        assertTrue(stored().pendingShares.isEmpty())
        tab("Habits")
        assertTrue(shown("Wasser trinken"))
    }
}
