/*
 * Runs the journal screen through the user interface: writing, editing and deleting entries,
 * filtering by search, mood and date, the statistics, AI reflection, and saving online to the stub
 * server. The three fixture entries cover consecutive days ending today, so the filter and streak
 * results can be predicted.
 */
package com.obrilin.app

import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.domain.AiSettings
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.JournalEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.time.LocalDate

class JournalTest : AppTest() {
    @get:Rule
    val stub = StubServer()

    private val today = LocalDate.now()
    /**
     * The moods are 3, 8 and 6, two days ago, yesterday and today. The tags differ only in case.
     */
    private val entries = listOf(
        JournalEntry("j1", today.minusDays(2), 3, "Stress bei der Arbeit", listOf("arbeit")),
        JournalEntry("j2", today.minusDays(1), 8, "Sport draußen", listOf("sport")),
        JournalEntry("j3", today, 6, "Ruhiger Tag", listOf("Arbeit")),
    )

    @Test
    fun writeEditAndDeleteEntries() {
        launch()
        tab("Journal")
        type("Stimmung (1–10)", "6")
        type("Text", "Erster Eintrag")
        type("Tags (mit Komma)", "ruhe, fokus")
        click("Eintrag speichern")
        type("Text", "Zweiter Eintrag")
        click("Eintrag speichern")
        click("Bearbeiten")
        type("Text", "Erster, geändert")
        click("Eintrag speichern")
        val written = stored().journalEntries
        assertEquals(listOf("Erster, geändert", "Zweiter Eintrag"), written.map { it.text })
        assertEquals(listOf("ruhe", "fokus"), written[0].tags)
        // Index 1 deletes the second entry, which leaves only the edited first one.
        click("Löschen", 1)
        assertEquals(listOf(written[0]), stored().journalEntries)
    }

    @Test
    fun searchAndMoodRangeNarrowList() {
        launch(AppState(preferences = prefs, journalEntries = entries))
        tab("Journal")
        assertEquals(3, count("/10", substring = true))
        // The search ignores case. "ARBEIT" matches the text of the first entry and the tag of the
        // third, but not the second entry.
        type("Suche", "ARBEIT")
        assertTrue(shown("Stimmung 3/10") && shown("Stimmung 6/10") && !shown("Stimmung 8/10"))
        type("Stimmung min", "5")
        assertTrue(!shown("Stimmung 3/10") && shown("Stimmung 6/10"))
        type("Suche", "")
        // A range that starts and ends on the same day keeps only yesterday's entry.
        type("Von (yyyy-MM-dd)", today.minusDays(1).toString())
        type("Bis (yyyy-MM-dd)", today.minusDays(1).toString())
        assertTrue(shown("Stimmung 8/10") && !shown("Stimmung 6/10"))
    }

    @Test
    fun statisticsCountAndAverage() {
        launch(AppState(preferences = prefs, journalEntries = entries))
        tab("Journal")
        // The average is (3 + 8 + 6) / 3 = 5.67, shown as 5.7. The entries are three consecutive
        // days ending today, so the streak is 3.
        assertTrue(shown("Einträge: 3 · Stimmung Ø 5.7"))
        assertTrue(shown("Serie: 3 Tage"))
        // The best day is the mood-8 entry yesterday, and the weakest day is the mood-3 entry two
        // days ago.
        assertTrue(shown("Bester Tag: ${today.minusDays(1)} · Schwächster Tag: ${today.minusDays(2)}"))
    }

    @Test
    fun aiReflectionShowsStandInAnswer() {
        launch(AppState(preferences = prefs, journalEntries = entries, aiSettings = AiSettings(StubServer.GROQ_KEY, llmEnabled = true)))
        tab("Journal")
        click("KI-Reflexion")
        waitFor("Stand-in-Coach")
        assertTrue(shown("präziser Journal-Coach"))
    }

    @Test
    fun onlineNewEntryReachesStandIn() {
        // The new entry must be readable back from the stub server under the registered session.
        val session = launchOnline(stub, "journal@obrilin.test")
        tab("Journal")
        type("Text", "Online geschrieben")
        click("Eintrag speichern")
        waitFor("Journal online gespeichert.")
        assertEquals(listOf("Online geschrieben"), StoneApiClient().fetchJournal(session).map { it.text })
    }
}
