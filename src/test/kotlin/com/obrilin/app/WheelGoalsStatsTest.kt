/*
 * UI tests for the wheel tab. One covers goal entry with its date validation, progress line and
 * deletion. One covers the statistics built from two assessments and the order of their history.
 * One covers a goal saved online, checked against the StubServer through StoneApiClient.
 * Assessments are built from a base of 5 in every dimension, with selected dimensions changed.
 */
package com.obrilin.app

import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.WheelAssessment
import com.obrilin.app.domain.WheelDimension
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.time.LocalDate

class WheelGoalsStatsTest : AppTest() {
    @get:Rule
    val stub = StubServer()

    private val today = LocalDate.now()
    /**
     * Later pairs overwrite the base 5, for example scores(FUN to 2) gives 2 for FUN and 5
     * everywhere else.
     */
    private fun scores(vararg changed: Pair<WheelDimension, Int>) = WheelDimension.entries.associateWith { 5 } + changed

    @Test
    fun goalForWeakestShowsProgressAndDeletes() {
        launch(AppState(preferences = prefs, assessments = listOf(WheelAssessment("w1", today, scores(WheelDimension.FUN to 2)))))
        tab("Rad")
        // With FUN at 2 and all others at 5, the goal is prefilled for FUN.
        click("Goal dafür")
        // A date not in yyyy-MM-dd form is rejected and no goal is stored.
        type("Zieldatum (yyyy-MM-dd, optional)", "31.12.")
        click("Ziel speichern")
        assertTrue(shown("Zieldatum bitte als yyyy-MM-dd angeben."))
        assertTrue(stored().wheelGoals.isEmpty())

        type("Zielwert (1–10)", "8")
        type("Zieldatum (yyyy-MM-dd, optional)", "2027-03-01")
        click("Ziel speichern")
        // Progress is current over target: 2 of 8 gives 25 %.
        assertTrue(shown("✨ Freude: 2/8 · 25 % · bis 2027-03-01"))
        click("Ziel löschen")
        assertFalse(shown("✨ Freude: 2/8"))
        assertTrue(stored().wheelGoals.isEmpty())
    }

    @Test
    fun statisticsShowTrendImprovementAndHistory() {
        val older = WheelAssessment("w1", today.minusDays(7), scores(), aiAnalysis = "Erste Analyse")
        val newer = WheelAssessment("w2", today, scores(WheelDimension.HEALTH to 8, WheelDimension.CAREER to 3), aiAnalysis = "Zweite Analyse")
        launch(AppState(preferences = prefs, assessments = listOf(older, newer)))
        tab("Rad")
        assertTrue(shown("Statistik · 2 Messungen"))
        // Averages over both assessments: health (5 + 8) / 2 = 6.5 with a change of +3, career (5
        // + 3) / 2 = 4.0 with a change of −2.
        assertTrue(shown("💪 Gesundheit: Ø 6.5 (+3)"))
        assertTrue(shown("🎯 Beruf: Ø 4.0 (-2)"))
        assertTrue(shown("Am meisten verbessert: Gesundheit"))
        assertTrue(shown("Schwächste Bereiche: Beruf"))
        assertTrue(shown("Ein Bereich fällt ab"))
        // Compares the vertical positions of both analyses: the newer one must sit above the
        // older, so the history lists the newest first.
        val history = listOf("Zweite Analyse", "Erste Analyse").map { nodes(it)[0].fetchSemanticsNode().positionInRoot.y }
        assertTrue(history.toString(), history[0] < history[1])
    }

    @Test
    fun onlineGoalReachesStandInAndIsDeletedThere() {
        val session = launchOnline(stub, "goals@obrilin.test")
        tab("Rad")
        // Saves the form without typing, so the preset values are what reaches the server, checked
        // as HEALTH and 8.
        click("Ziel speichern")
        waitFor("Lebensrad-Ziel online gespeichert.")
        val goal = StoneApiClient().fetchWheelGoals(session).single()
        assertEquals(WheelDimension.HEALTH to 8, goal.dimension to goal.targetScore)
        click("Ziel löschen")
        waitFor("Lebensrad-Ziel online gelöscht.")
        assertTrue(StoneApiClient().fetchWheelGoals(session).isEmpty())
    }
}
