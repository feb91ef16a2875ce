/*
 * Runs the Heute dashboard through the user interface: the daily ritual button, the mood check-in,
 * the summary and card order, and the AI coach answered by the stub server. Each test seeds the
 * state, acts on the screen, and checks the stored state or the on-screen layout.
 */
package com.obrilin.app

import androidx.compose.ui.test.assertIsNotEnabled
import com.obrilin.app.domain.AiSettings
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.DashboardLayout
import com.obrilin.app.domain.HabitLogStatus
import com.obrilin.app.domain.defaultHabits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.time.LocalDate

class DashboardTest : AppTest() {
    @get:Rule
    val stub = StubServer()

    @Test
    fun ritualCompletesPrimaryHabitOrCreatesStarter() {
        launch()
        // Without AI settings, the coach button is disabled.
        nodes("KI-Coach fragen")[0].assertIsNotEnabled()
        click("Nächsten Stein setzen")
        // The ritual completes the first default habit for today, which produces exactly one log.
        val log = stored().habitLogs.single()
        assertEquals(Triple("h-health-walk", LocalDate.now(), HabitLogStatus.COMPLETED), Triple(log.habitId, log.date, log.status))
        assertTrue(shown("✓ Einen Stein setzen"))

        // With every habit archived, the ritual creates a two-minute starter habit instead of a
        // log.
        launch(AppState(preferences = prefs, habits = defaultHabits().map { it.copy(archived = true) }))
        assertTrue(shown("○ Einen Stein setzen · + Mini-Habit"))
        click("Nächsten Stein setzen")
        val starter = stored().activeHabits.single()
        assertEquals("2 Minuten Gesundheit" to 2, starter.title to starter.durationMinutes)
        assertTrue(stored().habitLogs.isEmpty())
    }

    @Test
    fun secondCheckInOnOneDayReplacesFirst() {
        launch()
        // Both check-ins fall on the same day, so only the second one's mood and note remain in a
        // single entry.
        type("Stimmung (1–10)", "4")
        type("Kurze Notiz", "müde")
        click("Check-in speichern")
        type("Stimmung (1–10)", "8")
        type("Kurze Notiz", "besser")
        click("Check-in speichern")
        val entry = stored().journalEntries.single()
        assertEquals(8 to "Tagesritual: besser", entry.moodScore to entry.text)
    }

    @Test
    fun summaryCountsLoggedHabitAndFollowsLayout() {
        launch()
        tab("Habits")
        click("Erledigt")
        tab("Heute")
        assertTrue(shown("Erledigt: 1/3"))
        // Card order is checked by vertical position. The default layout puts habits above the
        // wheel, and WHEEL_FIRST reverses that.
        assertTrue(top("Habits heute") < top("Lebensrad"))

        launch(AppState(preferences = prefs.copy(dashboardLayout = DashboardLayout.WHEEL_FIRST)))
        assertTrue(top("Lebensrad") < top("Habits heute"))
        assertTrue(top("Habits heute") < top("Reflexion"))
    }

    @Test
    fun aiCoachShowsStandInAnswer() {
        // Enabling the AI with the stub server's key makes the coach request go to the stub, whose
        // reply includes the prompt it received.
        launch(AppState(preferences = prefs, aiSettings = AiSettings(StubServer.GROQ_KEY, llmEnabled = true)))
        click("KI-Coach fragen")
        waitFor("Stand-in-Coach")
        assertTrue(shown("Du bist AtomicCoach in ObriLin"))
    }

    /**
     * This is the top edge of the first node that exactly matches the text, in root coordinates.
     */
    private fun top(text: String) = nodes(text)[0].fetchSemanticsNode().positionInRoot.y
}
