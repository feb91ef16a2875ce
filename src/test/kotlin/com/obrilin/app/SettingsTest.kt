/*
 * Robolectric UI tests for the sync and settings tab. Each test drives the screen through
 * AppTest's helpers and then checks two things: the visible text, and the persisted state read
 * back through stored(). A StubServer rule plays the HTTP backend for the screen. StoneApiClient
 * is called directly against that server, either to seed data before a launch or to check
 * afterwards what reached the server. Tests start from default state, from a given AppState, or
 * through launchOnline with an already registered session.
 */
package com.obrilin.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.domain.AiSettings
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.DashboardLayout
import com.obrilin.app.domain.Habit
import com.obrilin.app.domain.JournalEntry
import com.obrilin.app.domain.ThemePreference
import com.obrilin.app.domain.WheelAssessment
import com.obrilin.app.domain.WheelDimension
import com.obrilin.app.domain.WheelGoal
import com.obrilin.app.domain.defaultHabits
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate

class SettingsTest : AppTest() {
    /**
     * A fresh StubServer per test, so accounts, habits and feedback never leak between tests; its
     * url is what gets typed as the server address.
     */
    @get:Rule
    val stub = StubServer()

    @Test
    fun accountRegisterLoginConnectPasswordAndDelete() {
        launch()
        tab("Sync")
        type("Server-Adresse", stub.url)
        type("Vorname", "Ann")
        type("E-Mail", "konto@obrilin.test")
        type("Passwort", "richtig1")
        click("Registrieren")
        waitFor("Account erstellt und angemeldet.")
        assertTrue(shown("Angemeldet als Ann (konto@obrilin.test)"))
        click("Abmelden")
        // Logging out turns online mode off but keeps the server URL, so the later login needs
        // only a new password.
        assertEquals(false to stub.url, stored().session.let { it.onlineMode to it.apiBaseUrl })
        type("Passwort", "falsch")
        click("Anmelden")
        // A wrong password must surface the server's 401 and leave the session offline.
        waitFor("HTTP 401")
        assertFalse(stored().session.onlineMode)
        type("Passwort", "richtig1")
        click("Anmelden")
        waitFor("Angemeldet als Ann.")
        assertTrue(stored().session.onlineMode)
        type("E-Mail", "neu@obrilin.test")
        click("E-Mail verbinden")
        waitFor("Angemeldet als Ann (neu@obrilin.test)")
        // The password change is first sent with a wrong current password, which the server
        // refuses with 400. Only the retry with the real one succeeds.
        type("Passwort", "falsch")
        type("Neues Passwort", "neu-geheim2")
        click("Passwort ändern")
        waitFor("HTTP 400")
        type("Passwort", "richtig1")
        click("Passwort ändern")
        waitFor("Passwort aktualisiert.")
        // Logs in straight against the server with the new address and new password, exercising
        // both changes outside the UI.
        StoneApiClient().login(stub.url, "neu@obrilin.test", "neu-geheim2")
        click("Account löschen")
        waitFor("Account gelöscht.")
        assertEquals(null, stored().session.token)
    }

    @Test
    fun syncMergesServerItemsByIdOrTwinAndReportsErrors() {
        launch()
        tab("Habits")
        type("Titel", "Offline-Habit")
        click("Habit speichern")
        tab("Sync")
        click("Jetzt synchronisieren")
        // Syncing before any login reports "Nicht angemeldet" and also stores that text as
        // lastSyncMessage.
        waitFor("Nicht angemeldet")
        assertEquals("Nicht angemeldet", stored().lastSyncMessage)

        val session = stub.register("sync@obrilin.test")
        val api = StoneApiClient()
        // Every dimension scores 5, and the added pair replaces FUN with 9, since map plus pair
        // overwrites the key. The same wheel is pushed to the server with an analysis, so the
        // local copy and the server copy are twins with different ids.
        val wheel = WheelAssessment("w-lokal", LocalDate.now(), WheelDimension.entries.associateWith { 5 } + (WheelDimension.FUN to 9))
        api.pushHabit(session, Habit("x", "Server-Habit", WheelDimension.HEALTH))
        api.pushWheel(session, wheel.copy(aiAnalysis = "Vom Server"))
        api.pushWheelGoal(session, WheelGoal(WheelDimension.SPIRIT, 9))
        api.pushJournal(session, JournalEntry("x", LocalDate.now(), 7, "Server-Eintrag"))
        // Relaunches with the state saved so far (which still holds "Offline-Habit"), plus the
        // session and the local wheel, so sync has a local twin to match.
        launch(stored().copy(session = session, assessments = listOf(wheel)))
        tab("Habits")
        type("Titel", "Yoga am Morgen")
        click("Habit speichern")
        waitFor("Habit online gespeichert.")
        click("Erledigt", 4)
        tab("Journal")
        type("Text", "Online-Eintrag")
        click("Eintrag speichern")
        waitFor("Journal online gespeichert.")
        tab("Sync")
        // Syncing twice must give the same counts as once, so a repeated sync adds no duplicates.
        // The 2 habits are "Yoga am Morgen" and "Server-Habit".
        repeat(2) { click("Jetzt synchronisieren") }
        waitFor("Synchronisiert: 2 Habits, 1 Lebensräder, 1 Ziele, 2 Journal-Einträge, 0 Einladungen.")
        val state = stored()
        assertEquals(defaultHabits().map { it.title } + listOf("Offline-Habit", "Yoga am Morgen", "Server-Habit"), state.habits.map { it.title })
        // Server ids are all digits; local ids such as "w-lokal" or "x" are not.
        val serverId = { id: String -> id.all { it.isDigit() } }
        // Only the habit saved online and the one pulled from the server carry server ids. The
        // three defaults and "Offline-Habit" keep their local ids, since sync does not push them.
        assertEquals(listOf(false, false, false, false, true, true), state.habits.map { serverId(it.id) })
        assertEquals(listOf(state.habits[4].id), state.habitLogs.map { it.habitId })
        // The local wheel was merged with its server twin: one assessment remains, with the server
        // id and the server's analysis.
        assertEquals(listOf("Vom Server" to true), state.assessments.map { it.aiAnalysis to serverId(it.id) })
        assertEquals(listOf(WheelGoal(WheelDimension.SPIRIT, 9)), state.wheelGoals)
        assertEquals(listOf("Online-Eintrag" to true, "Server-Eintrag" to true), state.journalEntries.map { it.text to serverId(it.id) })

        tab("Habits")
        // Editing habit index 4 must update its server record rather than add a new one, so the
        // server still holds exactly two habits.
        click("Bearbeiten", 4)
        type("Titel", "Yoga am Abend")
        click("Habit speichern")
        waitFor("Habit online aktualisiert.")
        assertEquals(listOf("Server-Habit", "Yoga am Abend"), api.fetchTodayHabits(session).map { it.title }.sorted())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun darkThemeAppliesAtOnceAndPersists() {
        // Starting from LIGHT makes the switch to DARK visible as a colour change.
        launch(AppState(preferences = prefs.copy(themePreference = ThemePreference.LIGHT)))
        tab("Sync")
        assertEquals(LightStoneColors.background, corner())
        click("DARK")
        // The background changes without a relaunch, and the choice is persisted too.
        assertEquals(DarkStoneColors.background, corner())
        assertEquals(ThemePreference.DARK, stored().preferences.themePreference)
    }

    @Test
    fun layoutAndLanguageGoOnlineWithProfile() {
        val session = launchOnline(stub, "profil@obrilin.test")
        tab("Sync")
        click("Wellness Focus")
        type("Sprache", "en")
        click("Profil speichern")
        waitFor("Profil-Einstellungen online gespeichert.")
        // The "Wellness Focus" button maps to DashboardLayout.WHEEL_FIRST, and both layout and
        // language are kept locally after the online save.
        assertEquals(DashboardLayout.WHEEL_FIRST to "en", stored().preferences.let { it.dashboardLayout to it.languageCode })
    }

    /** The colour the screen shows at its top left corner, drawn as the launcher draws it. */
    private fun corner(): Color {
        var pixel = 0
        // onActivity runs the block on the activity's thread, so the pixel is copied out through a
        // local var. Point (4, 4) lies just inside the top left corner.
        scenario.onActivity {
            val root = it.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            pixel = bitmap.getPixel(4, 4)
        }
        return Color(pixel)
    }

    @Test
    fun keyShowsMaskedAndEnablesAi() {
        launch()
        tab("Sync")
        type("Groq API-Key", "gsk-abcd1234")
        click("Key speichern")
        // Only the last four characters follow the mask, and the full key never appears anywhere
        // on screen.
        assertTrue(shown("Gespeicherter Key: ••••1234"))
        assertFalse(shown("gsk-abcd1234"))
        // onNode requires exactly one match, so the AI switch must be the tab's only toggleable
        // node. It is scrolled into view before clicking.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertTrue(stored().aiSettings.configured)
        tab("Heute")
        // Once the key is saved and the switch is on, the coach button on the "Heute" tab is
        // enabled.
        nodes("KI-Coach fragen")[0].assertIsEnabled()
    }

    @Test
    fun exportClearImportAndMalformedImportChangesNothing() {
        val own = Habit("h-own", "Eigener Habit", WheelDimension.FUN)
        launch(AppState(preferences = prefs, habits = defaultHabits() + own, aiSettings = AiSettings("gsk-geheim")))
        tab("Sync")
        click("JSON exportieren")
        val json = sent().getStringExtra(Intent.EXTRA_TEXT)!!
        // The export carries the user's own habit but not the API key, and the JSON shown on
        // screen writes the key as null.
        assertTrue(json.contains("Eigener Habit") && !json.contains("gsk-geheim"))
        assertTrue(shown("\"groqApiKey\": null"))
        click("Lokale Daten löschen")
        // Clearing local data resets habits to exactly the default list.
        assertEquals(defaultHabits().map { it.id }, stored().habits.map { it.id })
        type("JSON zum Import", "{kaputt")
        click("Importieren")
        // Malformed JSON only reports a failure; the stored habits are the same defaults as
        // before.
        assertTrue(shown("Import fehlgeschlagen"))
        assertEquals(defaultHabits().map { it.id }, stored().habits.map { it.id })
        type("JSON zum Import", json)
        click("Importieren")
        // Importing the earlier export restores the own habit, which ends up last.
        assertEquals(own.title, stored().habits.last().title)
    }

    @Test
    fun feedbackReachesStandIn() {
        launchOnline(stub, "feedback@obrilin.test")
        tab("Sync")
        type("Deine Nachricht", "Tolle App")
        click("Feedback senden")
        waitFor("Feedback gesendet.")
        // stub.printed() yields the lines the server logged; the message text must appear in one
        // of them.
        assertTrue(stub.printed().any { it.contains("Tolle App") })
    }
}
