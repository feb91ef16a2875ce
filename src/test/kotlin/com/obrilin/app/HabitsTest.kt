/*
 * Runs the habit screen through the user interface: daily status changes, creating and editing a
 * habit with a reminder, archiving, deleting, and saving online to the stub server. The tests
 * start from the three seeded default habits and check the stored habits, logs and alarms after
 * each action.
 */
package com.obrilin.app

import android.app.AlarmManager
import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.HabitLogStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HabitsTest : AppTest() {
    @get:Rule
    val stub = StubServer()

    @Test
    fun laterStatusOnOneDayReplacesEarlierAndStreakFollows() {
        launch()
        tab("Habits")
        click("Erledigt")
        assertTrue(shown("Heute: erledigt · Serie: 1"))
        click("Überspringen")
        assertTrue(shown("Heute: übersprungen · Serie: 0"))
        assertEquals(listOf(HabitLogStatus.SKIPPED), stored().habitLogs.map { it.status })
    }

    @Test
    fun createWithReminderThenEditKeepsPlace() {
        launch()
        tab("Habits")
        type("Titel", "Dehnen")
        click("🎯 Beruf")
        click("WEEKLY")
        type("Erinnerung (HH:mm)", "07:30")
        // Clicking "Sa" toggles one day out of the default set, which leaves the six days listed
        // in the expected text.
        click("Sa")
        type("Minuten", "5")
        type("Start (yyyy-MM-dd)", "2027-01-04")
        click("Habit speichern")
        val created = stored().habits.last()
        // The days are sorted so that the expected text does not depend on set order.
        assertEquals("Dehnen · CAREER · WEEKLY · 07:30 · [0, 1, 2, 3, 4, 6] · 5 · 2027-01-04",
            "${created.title} · ${created.dimension} · ${created.frequency} · ${created.reminderTime} · ${created.reminderDays.sorted()} · ${created.durationMinutes} · ${created.startDate}")
        assertEquals(1, shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)

        // The first "Bearbeiten" belongs to the first default habit. Saving the edit must keep its
        // id and its place, and must not add a fifth habit.
        click("Bearbeiten")
        type("Titel", "20 Minuten gehen")
        click("Habit speichern")
        val habits = stored().habits
        assertEquals(listOf("h-health-walk", "20 Minuten gehen", "4"), listOf(habits[0].id, habits[0].title, habits.size.toString()))

        // An invalid start date shows the format message and stores nothing, so the count stays at
        // 4.
        type("Start (yyyy-MM-dd)", "morgen")
        click("Habit speichern")
        assertTrue(shown("Startdatum bitte als yyyy-MM-dd angeben."))
        assertEquals(4, stored().habits.size)
    }

    @Test
    fun archiveAndRestoreKeepLogs() {
        launch()
        tab("Habits")
        click("Erledigt")
        // Archiving and restoring the first habit must keep today's log and its streak.
        click("Archivieren")
        assertTrue(stored().habits.first().archived)
        assertTrue(shown("Archiviert"))
        click("Wiederherstellen")
        val state = stored()
        assertFalse(state.habits.first().archived)
        assertEquals(1, state.habitLogs.size)
        assertTrue(shown("Heute: erledigt · Serie: 1"))
    }

    @Test
    fun deleteRemovesHabitAndItsLogs() {
        launch()
        tab("Habits")
        click("Erledigt")
        // Deleting the first habit also removes its log, which leaves the other two defaults.
        click("Löschen")
        val state = stored()
        assertEquals(listOf("h-growth-read", "h-spirit-evening"), state.habits.map { it.id })
        assertTrue(state.habitLogs.isEmpty())
    }

    @Test
    fun onlineNewHabitReachesStandIn() {
        // The account is registered on the stub server, and the new habit must then be readable
        // back from that server.
        val session = launchOnline(stub, "habits@obrilin.test")
        tab("Habits")
        type("Titel", "Online-Habit")
        click("Habit speichern")
        waitFor("Habit online gespeichert.")
        assertEquals(listOf("Online-Habit"), StoneApiClient().fetchTodayHabits(session).map { it.title })
    }
}
