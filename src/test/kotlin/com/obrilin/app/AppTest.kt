/*
 * Provides the base class and helpers for the app's user-interface tests under Robolectric, plus a
 * stub HTTP server for the online features. A test seeds the stored state through the app's
 * repository, launches MainActivity, and then drives the screen through helpers that find nodes by
 * text, scroll to them, click or type, and wait for idle. StubServer is a JUnit rule that starts
 * the stub server before each test and stops it afterwards.
 */
package com.obrilin.app

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.data.StoneRepository
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.UserPreferences
import com.obrilin.app.domain.UserSession
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/** Drives MainActivity as a user would: state seeded through the app's repository, then taps and typing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
abstract class AppTest {
    /**
     * The empty compose rule does not launch anything itself. ActivityScenario starts
     * MainActivity, and the rule only finds nodes and waits for idle.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    /** Preferences of a returning user: the welcome card is dismissed. */
    val prefs = UserPreferences(welcomeDismissed = true)

    /**
     * Any earlier scenario is closed first, so a test can launch several times. The state is saved
     * before the launch so that MainActivity loads it at startup.
     */
    fun launch(state: AppState = AppState(preferences = prefs)) {
        if (::scenario.isInitialized) scenario.close()
        StoneRepository(context).save(state)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /** Registers on the stand-in, then launches signed in as that account. */
    fun launchOnline(stub: StubServer, email: String): UserSession =
        stub.register(email).also { launch(AppState(session = it, preferences = prefs)) }

    /** The intent inside the share chooser the app started. */
    fun sent(): Intent {
        // nextStartedActivity removes the intent it returns from the queue, so each share must be
        // checked with its own call.
        val chooser = shadowOf(context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    /**
     * The activity is restarted without reseeding, so whatever the app stored is loaded again.
     */
    fun relaunch() {
        scenario.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Each call reads the repository afresh, so it reflects the app's latest save.
     */
    fun stored(): AppState = StoneRepository(context).load()

    fun nodes(text: String, substring: Boolean = false) = rule.onAllNodesWithText(text, substring)

    fun count(text: String, substring: Boolean = false) = nodes(text, substring).fetchSemanticsNodes().size

    /**
     * Matching is on substrings, so a fragment of a longer text counts as shown.
     */
    fun shown(text: String) = count(text, substring = true) > 0

    /**
     * Tabs are clicked without scrolling. Clicks first scroll the matched node into view, and both
     * helpers wait for idle afterwards.
     */
    fun tab(label: String) {
        nodes(label)[0].performClick()
        rule.waitForIdle()
    }

    fun click(text: String, index: Int = 0) {
        nodes(text)[index].performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * The field's whole text is replaced and nothing waits for idle. Later clicks or reads do the
     * waiting.
     */
    fun type(label: String, text: String) {
        nodes(label)[0].performScrollTo().performTextReplacement(text)
    }

    /** Online calls run off the main thread: wait until their result shows. */
    fun waitFor(text: String) = rule.waitUntil(15_000) { shown(text) }
}

/** Starts the stand-ins of stubs/server.py on a free port of 127.0.0.1 and stops them afterwards. */
class StubServer(private val seed: String? = null) : ExternalResource() {
    private lateinit var process: Process
    /**
     * The reader thread and printed() access this list from different threads, so every access is
     * synchronized on it.
     */
    private val output = mutableListOf<String>()
    lateinit var url: String

    override fun before() {
        // The app runs on Android's HTTP stack, which speaks PATCH (updateProfile); the plain JVM's does not.
        // Set once per JVM (sandboxes have their own statics, hence the system property).
        if (System.getProperty(ANDROID_HTTP) == null) {
            URL.setURLStreamHandlerFactory { if (it == "http") com.android.okhttp.HttpHandler() else null }
            System.setProperty(ANDROID_HTTP, "on")
        }
        // Port 0 lets the server choose a free port. The server must print that port as its first
        // line of output.
        val command = mutableListOf("python3", "stubs/server.py", "--port", "0", "--groq-key", GROQ_KEY)
        if (seed != null) command += listOf("--seed", File.createTempFile("shares", ".json").apply { writeText(seed) }.path)
        process = ProcessBuilder(command).redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        // readLine blocks until the server has printed its port, so before() returns only after
        // the server is listening.
        url = "http://127.0.0.1:${reader.readLine()}"
        // The stub's chat-completions path is published under this system property, and after()
        // clears it again.
        System.setProperty("obrilin.groq.url", "$url/openai/v1/chat/completions")
        // The remaining output is drained on a daemon thread, so the process never stalls on a
        // full pipe. The lines are kept for printed().
        thread(isDaemon = true) { reader.forEachLine { synchronized(output) { output += it } } }
    }

    override fun after() {
        process.destroy()
        System.clearProperty("obrilin.groq.url")
    }

    companion object {
        const val GROQ_KEY = "gsk-test-key"
        private const val ANDROID_HTTP = "obrilin.test.androidHttp"
    }

    /**
     * This returns a snapshot, so callers can iterate over it while the reader thread keeps
     * appending.
     */
    fun printed(): List<String> = synchronized(output) { output.toList() }

    /** A fresh account on the stand-in, as the app's own client registers it. */
    fun register(email: String, password: String = "geheim1"): UserSession =
        StoneApiClient().register(url, "Ann", email, password).first
}
