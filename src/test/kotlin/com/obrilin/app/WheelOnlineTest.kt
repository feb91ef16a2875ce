/*
 * Online tests for the wheel tab. One saves an assessment locally and on the StubServer, then
 * compares the two copies. One asks the AI for an insight with an accepted key and then with a
 * rejected key, where a failure must leave the button usable again.
 */
package com.obrilin.app

import androidx.compose.ui.test.assertIsEnabled
import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.domain.AiSettings
import com.obrilin.app.domain.AppState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class WheelOnlineTest : AppTest() {
    @get:Rule
    val stub = StubServer()

    @Test
    fun onlineSaveStoresLocallyThenOnStandIn() {
        val session = launchOnline(stub, "wheel@obrilin.test")
        tab("Rad")
        click("+")
        // After one "+" the server copy must hold 6 for the first local dimension, and its
        // analysis must equal the local one.
        click("Lebensrad speichern")
        waitFor("Lebensrad online gespeichert.")
        val local = stored().assessments.last()
        val online = StoneApiClient().fetchWheelHistory(session).single()
        assertEquals(6, online.scores.getValue(local.scores.keys.first()))
        assertEquals(local.aiAnalysis, online.aiAnalysis)
    }

    @Test
    fun aiInsightShowsStandInAnswerAndRefusalFreesButton() {
        // StubServer.GROQ_KEY is the key the stub accepts, so both expected strings appear once
        // the reply arrives.
        launch(AppState(preferences = prefs, aiSettings = AiSettings(StubServer.GROQ_KEY, llmEnabled = true)))
        tab("Rad")
        click("Mit KI auswerten")
        waitFor("Stand-in-Coach")
        assertTrue(shown("Analysiere ein Wheel of Life"))

        launch(AppState(preferences = prefs, aiSettings = AiSettings("falscher-key", llmEnabled = true)))
        tab("Rad")
        click("Mit KI auswerten")
        waitFor("Groq HTTP 401")
        // After the 401 the button is enabled again, so a failed request does not leave it locked.
        nodes("Mit KI auswerten")[0].assertIsEnabled()
    }
}
