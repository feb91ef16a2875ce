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
        launch()
        tab("Teilen")
        type("Wochen (1–12)", "2")
        click("Kalender exportieren")
        val intent = sent()
        assertEquals("text/calendar", intent.type)
        assertEquals(3 * 14, Regex("BEGIN:VEVENT").findAll(intent.getStringExtra(Intent.EXTRA_TEXT)!!).count())
    }

    @Test
    fun pendingSharesLoadAcceptAndReject() {
        val session = launchOnline(stub, "share@obrilin.test")
        tab("Teilen")
        click("Einladungen laden")
        waitFor("2 Einladungen geladen.")
        assertTrue(shown("Mia: Probier das (2026-12-01)"))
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
