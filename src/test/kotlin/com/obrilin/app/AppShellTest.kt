/*
 * Runs the whole app through the user interface for its shell features: the welcome card, tab
 * switching, habit reminders and the life-wheel screen. Each test seeds the stored state with
 * launch, drives the screen through the helpers in AppTest, and then checks both what is shown and
 * what the repository stored.
 */
package com.obrilin.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import com.obrilin.app.domain.AppState
import com.obrilin.app.notifications.CHANNEL_ID
import com.obrilin.app.notifications.EXTRA_DAYS
import com.obrilin.app.notifications.EXTRA_TITLE
import com.obrilin.app.notifications.ReminderReceiver
import com.obrilin.app.notifications.toStoneIndex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

class AppShellTest : AppTest() {
    @Test
    fun launchShowsWelcomeAndSwitchesScreens() {
        // An empty AppState has the welcome card not yet dismissed, so the welcome screen is
        // expected first. The notification channel must already exist right after launch.
        launch(AppState())
        assertNotNull(context.getSystemService(NotificationManager::class.java).getNotificationChannel(CHANNEL_ID))
        click("Los geht's")
        assertFalse(shown("Willkommen bei ObriLin"))
        assertTrue(stored().preferences.welcomeDismissed)
        // Each tab label is paired with text that appears only on that screen. Passing the label
        // as the assertion message identifies which tab failed.
        mapOf("Habits" to "Neuer Habit", "Rad" to "Seite 1/8 · Gesundheit", "Journal" to "Neuer Eintrag",
            "Teilen" to "Habits teilen", "Sync" to "Server-Adresse", "Heute" to "Nächsten Stein setzen")
            .forEach { (screen, content) ->
                tab(screen)
                assertTrue(screen, shown(content))
            }
    }

    @Test
    fun reminderIsScheduledAndPostedOnlyOnListedDays() {
        launch()
        tab("Habits")
        type("Titel", "Dehnen")
        type("Erinnerung (HH:mm)", "07:30")
        click("Habit speichern")
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        // The trigger time is converted to a local time in the system zone, so the alarm must fire
        // at exactly 07:30 local time.
        val fires = Instant.ofEpochMilli(alarms[0].triggerAtMs).atZone(ZoneId.systemDefault()).toLocalTime()
        assertEquals("07:30", fires.toString())
        val intent = shadowOf(alarms[0].operation).savedIntent
        assertEquals("Dehnen", intent.getStringExtra(EXTRA_TITLE))

        // Notifications are counted only after this permission is granted, so an empty count below
        // reflects the day filter and not a missing permission.
        shadowOf(context as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Adding 1 modulo 7 selects tomorrow's index and wraps the last day around to 0. For
        // example, 6 becomes 0.
        val today = LocalDate.now().dayOfWeek.toStoneIndex()
        // A copy of the alarm intent that lists only tomorrow must post nothing. The unchanged
        // intent must post exactly one notification naming the habit.
        ReminderReceiver().onReceive(context, Intent(intent).putIntegerArrayListExtra(EXTRA_DAYS, arrayListOf((today + 1) % 7)))
        assertEquals(0, notifications.allNotifications.size)
        ReminderReceiver().onReceive(context, intent)
        assertEquals(1, notifications.allNotifications.size)
        assertTrue(shadowOf(notifications.allNotifications[0]).contentText.contains("Dehnen"))

        // Index 3 selects the fourth "Archivieren" button, the new habit's, which comes after the
        // three seeded habits. Archiving must cancel its alarm.
        click("Archivieren", 3)
        assertTrue(shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
    }

    @Test
    fun wheelPagesShowGuideAndScoreMeaning() {
        launch()
        tab("Rad")
        assertTrue(shown("Körperliche Energie und Regeneration"))
        nodes("Zurück")[0].assertIsNotEnabled()
        click("Weiter")
        assertTrue(shown("Seite 2/8 · Beruf"))
        assertTrue(shown("Arbeit, Richtung und tägliche Wirksamkeit"))
        click("+")
        click("+")
        assertTrue(shown("Score: 7/10"))
        assertTrue(shown("Gut: erhalten"))
        type("Notiz zu Beruf", "Zu viele Meetings")
        // The chip jumps straight to page 5. The jump back to 🎯 later must show the score and note
        // entered on page 2, which proves both survive page changes. That score is 7 because the
        // default 5 was raised twice.
        click("○ 🌱")
        assertTrue(shown("Seite 5/8 · Wachstum"))
        repeat(3) { click("Weiter") }
        assertTrue(shown("Seite 8/8 · Sinn"))
        nodes("Weiter")[0].assertIsNotEnabled()
        click("○ 🎯")
        assertTrue(shown("Score: 7/10"))
        assertTrue(shown("Zu viele Meetings"))
    }

    @Test
    fun quickActionsRaiseWeakestAndCreateTwoMinuteHabit() {
        launch()
        tab("Rad")
        // All defaults are equal, so Gesundheit counts as weakest. After it is raised to 6, Beruf
        // becomes the weakest. The quick action then creates a two-minute habit for Beruf.
        assertTrue(shown("Schwächster Bereich: 💪 Gesundheit"))
        click("+1")
        assertTrue(shown("Score: 6/10"))
        assertTrue(shown("Schwächster Bereich: 🎯 Beruf"))
        click("2-Minuten-Habit anlegen")
        val habit = stored().habits.last()
        assertEquals("2 Minuten für Beruf" to 2, habit.title to habit.durationMinutes)
    }

    @Test
    fun savedAssessmentKeepsLocalInsightAcrossRelaunch() {
        launch()
        tab("Rad")
        click("+")
        click("Lebensrad speichern")
        assertTrue(shown("Lebensrad lokal gespeichert."))
        val saved = stored()
        // Two assessments are stored, the one from the default state plus the new one. The new
        // one's local insight must reappear after a relaunch.
        assertEquals(2, saved.assessments.size)
        assertTrue(saved.preferences.wheelOnboardingCompleted)
        val insight = saved.assessments.last().aiAnalysis!!
        assertTrue(insight, insight.contains("Stärkster Bereich: Gesundheit (6)"))
        relaunch()
        tab("Rad")
        assertTrue(shown(insight))
    }
}
