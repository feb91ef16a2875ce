/*
 * Starts the app by loading saved state from the repository, scheduling reminders for it and
 * hosting the Compose UI. Every change from the UI goes through one persist callback, which saves
 * the state, shows what the save returned and reschedules reminders.
 */
package com.obrilin.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.obrilin.app.data.GroqAiClient
import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.data.StoneRepository
import com.obrilin.app.domain.AppState
import com.obrilin.app.notifications.ReminderScheduler

class MainActivity : ComponentActivity() {
    /**
     * Assigned in onCreate because the repository is built from the activity itself.
     */
    private lateinit var repo: StoneRepository
    private val api = StoneApiClient()
    private val ai = GroqAiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        repo = StoneRepository(this)
        ReminderScheduler.ensureChannel(this)
        // Only Android 13 and later has a runtime notification permission; the request is not
        // followed up here, so reminders are scheduled either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !ReminderScheduler.canPostNotifications(this)) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4013)
        }
        // Loaded once, so the first frame and the first reminder schedule use the same state.
        val initialState = repo.load()
        ReminderScheduler.scheduleAll(this, initialState)

        setContent {
            // remember keeps this holder across recompositions; it starts from the state loaded at
            // creation.
            val stateHolder = remember { mutableStateOf(initialState) }
            // Saves the new state, then shows the saved result and reschedules reminders for it.
            val persist = remember(this) {
                { nextState: AppState ->
                    val persisted = repo.save(nextState)
                    stateHolder.value = persisted
                    ReminderScheduler.scheduleAll(this, persisted)
                }
            }
            // The theme reads from the holder, so a preference change saved through persist
            // re-themes the whole UI.
            StoneTheme(themePreference = stateHolder.value.preferences.themePreference) {
                ObriLinApp(
                    state = stateHolder.value,
                    onPersist = persist,
                    api = api,
                    ai = ai,
                    repo = repo,
                )
            }
        }
    }
}
