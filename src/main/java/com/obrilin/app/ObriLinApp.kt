/*
 * Hosts the app shell: a bottom navigation bar, the status line, a welcome card and the selected
 * screen, all drawn from one AppState passed in from outside. StoneActions is the single path for
 * change: screens persist new states through it, and its online calls run API or AI clients off
 * the main thread. When such a call finishes, its result is folded into the newest persisted
 * state. The file also holds shared helpers used across the screens: number and date formatting,
 * the share intent, the card and chip composables, and mergeById with withServerHabits for folding
 * server data into local lists.
 */
package com.obrilin.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrilin.app.data.GroqAiClient
import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.data.StoneRepository
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.Habit
import com.obrilin.app.domain.UserSession

import java.time.LocalDate
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This system prompt is sent with every coach request made through askCoach.
 */
internal const val COACH_SYSTEM = "Du bist der Coach in ObriLin. Antworte auf Deutsch, kurz und konkret."

/**
 * The clients block, so every online call goes through here, off the main thread.
 */
internal suspend fun <T> offMain(call: () -> T): Result<T> = withContext(Dispatchers.IO) { runCatching(call) }

/**
 * The German locale gives a decimal comma: 7.46 becomes "7,5".
 */
internal fun oneDecimal(value: Double): String = String.format(Locale.GERMANY, "%.1f", value)

/**
 * A yyyy-MM-dd field: blank is no date, other text that does not parse throws DateTimeParseException.
 */
internal fun optionalDate(text: String): LocalDate? = text.trim().ifEmpty { null }?.let(LocalDate::parse)

/**
 * What the screens share: persisting, the clients, the repository, and online calls whose text (or
 * the error's message) becomes the status line of the newest state.
 */
internal class StoneActions(
    private var latest: AppState,
    private val onPersist: (AppState) -> Unit,
    val api: StoneApiClient,
    val ai: GroqAiClient,
    val repo: StoneRepository,
    val scope: CoroutineScope,
) {
    // latest is updated before onPersist runs, so online calls that finish later build on this
    // state.
    fun persist(next: AppState) {
        latest = next
        onPersist(next)
    }

    // The session is taken when the call starts, but the result is applied to latest when it
    // finishes, so changes persisted in the meantime are kept. A failure replaces only the status
    // line, with the exception's message.
    fun <T> online(call: (UserSession) -> T, apply: (AppState, T) -> AppState) = scope.launch {
        val session = latest.session
        val result = offMain { call(session) }
        persist(result.fold({ apply(latest, it) }, { latest.copy(message = it.message) }))
    }

    // This is shorthand for calls whose String result is simply shown as the status line.
    fun online(call: (UserSession) -> String) = online(call) { state, text -> state.copy(message = text) }

    // latest.aiSettings is read when the call runs, so a key saved just before is used. The
    // session argument is ignored.
    fun askCoach(prompt: String) = online { _ -> ai.complete(latest.aiSettings, COACH_SYSTEM, prompt) }
}

/**
 * A server item replaces the local item with its key, or else a local-only item (a key that is not
 * all digits, as StoneApiClient tells them) that is its twin, which thereby takes the server id.
 * The other server items join; the other local items stay.
 */
internal fun <T, K> mergeById(local: List<T>, server: List<T>, twin: (T) -> Any? = { null }, key: (T) -> K): List<T> {
    val byKey = server.associateBy(key)
    val localKeys = local.map(key).toSet()
    // These are server items whose key no local item has. Twin matches are taken from this list,
    // and whatever is left over is appended.
    val joining = server.filter { key(it) !in localKeys }.toMutableList()
    // Example: local items L1 (twin t) and 5, server items 7 (twin t) and 5. Local 5 is replaced
    // by the server's 5. L1 has no server key, so it takes 7 by twin match. Nothing is left to
    // append, and the result is 7 then 5.
    return local.map { item ->
        byKey[key(item)] ?: twin(item)?.takeIf { !key(item).toString().all { it.isDigit() } }
            ?.let { twinKey -> joining.firstOrNull { twin(it) == twinKey } }?.also { joining.remove(it) } ?: item
    } + joining
}

/** Server habits merged by id or title and dimension; the logs of a habit that took a server id follow it. */
internal fun AppState.withServerHabits(server: List<Habit>): AppState {
    // The twin of a habit is its title paired with its dimension.
    val merged = mergeById(habits, server, { it.title to it.dimension }) { it.id }
    // merged starts with one item per local habit, in the same order, so zipping pairs each old id
    // with its new one, for example h1 to 12 after a twin match.
    val ids = habits.zip(merged).associate { (old, new) -> old.id to new.id }
    // Logs whose habit kept its id are left unchanged.
    return copy(habits = merged, habitLogs = habitLogs.map { it.copy(habitId = ids[it.habitId] ?: it.habitId) })
}

internal fun shareText(context: Context, text: String, type: String = "text/plain") {
    val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)
    // This shows the system share chooser for a single text extra of the given MIME type.
    context.startActivity(Intent.createChooser(send, "ObriLin teilen"))
}

@Composable
internal fun StoneCard(content: @Composable ColumnScope.() -> Unit) {
    val colors = LocalStoneColors.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = colors.surface, contentColor = colors.text),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun CardTitle(text: String) = Text(text, color = stoneText, fontWeight = FontWeight.Bold)

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChoiceChips(options: List<T>, selected: (T) -> Boolean, label: (T) -> String, onClick: (T) -> Unit) {
    // Selection is whatever the predicate returns, so each caller chooses single or multiple
    // selection by how its onClick updates state.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { option ->
            FilterChip(selected = selected(option), onClick = { onClick(option) }, label = { Text(label(option)) })
        }
    }
}

@Composable
fun ObriLinApp(
    state: AppState,
    onPersist: (AppState) -> Unit,
    api: StoneApiClient,
    ai: GroqAiClient,
    repo: StoneRepository,
) {
    // The current screen survives configuration changes through rememberSaveable and starts on the
    // dashboard.
    var screen by rememberSaveable { mutableStateOf(Screen.DASHBOARD) }
    // Coroutines launched by online calls are cancelled when this composable leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // StoneActions is created once with the first state. After that it learns of new states only
    // through persist.
    val app = remember { StoneActions(state, onPersist, api, ai, repo, scope) }
    val colors = LocalStoneColors.current
    Scaffold(
        containerColor = colors.background,
        bottomBar = {
            NavigationBar(containerColor = colors.nav) {
                Screen.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = entry == screen,
                        onClick = { screen = entry },
                        icon = { Text(entry.icon) },
                        label = { Text(entry.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The latest status line, whether set by a screen or by an online call, shows above
            // every screen.
            state.message?.let { Text(it, color = colors.accent) }
            // The welcome card stays until dismissed. The flag is stored in preferences, so it
            // persists with the rest of the state.
            if (!state.preferences.welcomeDismissed) {
                StoneCard {
                    CardTitle("Willkommen bei ObriLin, ${state.session.firstName}")
                    Text("Kleine Steine statt großer Pläne: bewerte dein Lebensrad, setze einen Mini-Habit, reflektiere kurz.", color = colors.muted)
                    Button(onClick = { app.persist(state.copy(preferences = state.preferences.copy(welcomeDismissed = true))) }) {
                        Text("Los geht's")
                    }
                }
            }
            when (screen) {
                Screen.DASHBOARD -> DashboardScreen(state, app)
                Screen.HABITS -> HabitsScreen(state, app)
                Screen.WHEEL -> WheelScreen(state, app)
                Screen.JOURNAL -> JournalScreen(state, app)
                Screen.SHARE -> ShareScreen(state, app)
                Screen.SETTINGS -> SettingsScreen(state, app)
            }
        }
    }
}
