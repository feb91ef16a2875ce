/*
 * Renders the quick-action card of the life-wheel screen inside a caller's column, working from
 * the caller's live score and note states rather than a saved assessment. It derives the weakest
 * dimension from the current scores. Actions either write back to the shared MutableState holders,
 * which the caller also reads, or build a new AppState and hand it to persist. Saving stores
 * locally first and then, in online sessions, launches a background upload. The AI action raises
 * the shared busy flag before launching its coroutine.
 */
package com.obrilin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrilin.app.data.GroqAiClient
import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.Habit
import com.obrilin.app.domain.WheelAssessment
import com.obrilin.app.domain.WheelDimension
import com.obrilin.app.domain.nextAssessmentId
import com.obrilin.app.domain.nextHabitId
import com.obrilin.app.domain.upsertHabit
import com.obrilin.app.domain.weakestDimension

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class WheelScreenStoneCardContent(
    private val state: AppState,
    private val persist: (AppState) -> Unit,
    private val scores: MutableState<Map<WheelDimension, Int>>,
    private val notes: MutableState<Map<WheelDimension, String>>,
    private val scope: CoroutineScope,
    private val api: StoneApiClient,
    private val ai: GroqAiClient,
    private val goalDim: MutableState<WheelDimension>,
    private val aiBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Read once per composition; the save action calls LocalDate.now() again, so the saved
        // date is the click date.
        val today = LocalDate.now()
        // Temporary assessment built from the current scores, only used to find the weakest dimension.
        val weakest = weakestDimension(WheelAssessment("draft", today, scores.value))
        Text("Schnellaktionen", color = stoneText, fontWeight = FontWeight.Bold)
        Text("Schwächster Bereich: ${weakest.emoji} ${weakest.label}", color = stoneMuted)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A dimension with no score counts as 5, so the first tap stores 6, and 10 stays 10.
            // The map is copied and reassigned rather than changed in place, so the state holder
            // sees a new value and recomposes.
            AssistChip(
                onClick = {
                    val current = scores.value.toMutableMap()
                    current[weakest] = ((current[weakest] ?: 5) + 1).coerceAtMost(10)
                    scores.value = current
                },
                label = { Text("+1") },
            )
            AssistChip(
                onClick = { goalDim.value = weakest },
                label = { Text("Goal dafür") },
            )
        }
        // The id comes from the existing habits. upsertHabit returns a new state that persist
        // stores; the habit targets the weakest dimension as computed at composition.
        Button(
            onClick = {
                val habit = Habit(
                    nextHabitId(state.habits),
                    "2 Minuten für ${weakest.label}",
                    weakest,
                    durationMinutes = 2,
                )
                persist(upsertHabit(state, habit))
            },
            Modifier.fillMaxWidth(),
        ) { Text("2-Minuten-Habit anlegen") }
        // The assessment keeps the current scores and notes, with a local analysis built from all
        // notes joined by spaces. Besides appending it, the new state marks wheel onboarding
        // complete and sets a status message.
        Button(
            onClick = {
                val assessment = WheelAssessment(
                    id = nextAssessmentId(state.assessments),
                    date = LocalDate.now(),
                    scores = scores.value,
                    notes = notes.value,
                    aiAnalysis = localWheelInsight(scores.value, notes.value.values.joinToString(" ")),
                )
                val next = state.copy(
                    preferences = state.preferences.copy(wheelOnboardingCompleted = true),
                    assessments = state.assessments + assessment,
                    message = "Lebensrad lokal gespeichert.",
                )
                persist(next)
                if (state.session.onlineMode) {
                    // Runs only after the local persist above, so the assessment is stored even if
                    // the upload fails; it receives both the new state and the state from before
                    // the save.
                    scope.launch {
                        saveWheelAssessmentOnline(persist, next, api, state, assessment)
                    }
                }
            },
            Modifier.fillMaxWidth(),
        ) { Text("Lebensrad speichern") }
        // The button is disabled while AI is unconfigured or busy. Setting the flag before
        // launching disables it at once, so repeated taps cannot start a second request.
        Button(
            onClick = {
                aiBusy.value = true
                scope.launch { generateWheelInsight(state, persist, ai, scores, notes, aiBusy) }
            },
            Modifier.fillMaxWidth(),
            enabled = state.aiSettings.configured && !aiBusy.value,
        ) {
            // While the flag is set, a small spinner sits before the label.
            if (aiBusy.value) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
            }
            Text("Mit KI auswerten")
        }
    }
}
