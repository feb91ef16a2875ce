/*
 * Builds the life-wheel screen. It has a paged assessment with a score and a note per dimension, a
 * card for saving the assessment or asking the AI, a goals card and a statistics card with the
 * history. Scores, notes, the current page, the selected goal dimension and the AI busy flag are
 * held as remembered state in WheelScreen and passed as MutableState to the cards, so every card
 * edits the same values. Saving happens in two stages: the new state is persisted locally first,
 * and an online push or AI call then runs off the main thread and records its result or error as
 * the status message.
 */
package com.obrilin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.obrilin.app.data.GroqAiClient
import com.obrilin.app.data.StoneApiClient
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.WheelAssessment
import com.obrilin.app.domain.WheelDimension
import com.obrilin.app.domain.WheelGoal
import com.obrilin.app.domain.buildWheelCoachPrompt
import com.obrilin.app.domain.buildWheelStats
import com.obrilin.app.domain.deleteWheelGoal
import com.obrilin.app.domain.guideForDimension
import com.obrilin.app.domain.scoreMeaning
import com.obrilin.app.domain.setWheelGoal
import com.obrilin.app.domain.weakestDimension
import com.obrilin.app.domain.wheelGoalProgress

import java.time.LocalDate
import java.time.format.DateTimeParseException

@Composable
internal fun WheelScreen(state: AppState, app: StoneActions) {
    val latest = state.latestAssessment
    // currentStep indexes WheelDimension.entries and must stay inside 0 until entries.size,
    // because the lookup below throws outside that range. The holders are remembered without keys,
    // so they are seeded from the latest assessment only once and then keep the user's edits.
    val currentStep = remember { mutableStateOf(0) }
    // When there is no earlier assessment, every dimension starts at 5.
    val scores = remember { mutableStateOf(latest?.scores ?: WheelDimension.entries.associateWith { 5 }) }
    val notes = remember { mutableStateOf(latest?.notes.orEmpty()) }
    val goalDim = remember { mutableStateOf(WheelDimension.entries.first()) }
    val aiBusy = remember { mutableStateOf(false) }
    StoneCard {
        WheelStoneCardContent(WheelDimension.entries[currentStep.value], currentStep, scores, notes, app::persist, state)
    }
    StoneCard {
        // WheelScreenStoneCardContent returns a composable lambda, which is invoked here with the
        // card's own receiver.
        WheelScreenStoneCardContent(state, app::persist, scores, notes, app.scope, app.api, app.ai, goalDim, aiBusy)(this)
    }
    WheelGoalsCard(state, app, goalDim)
    WheelStatsCard(state)
}

/**
 * One assessment page: the dimension's guide, the meaning of its current score, a 1–10 score control
 * and a note, both written into the caller's holders.
 */
@Composable
internal fun WheelPage(
    dim: WheelDimension,
    scores: MutableState<Map<WheelDimension, Int>>,
    notes: MutableState<Map<WheelDimension, String>>,
    persist: (AppState) -> Unit,
    state: AppState,
) {
    val guide = guideForDimension(dim)
    // A dimension missing from the map is shown and adjusted as 5.
    val score = scores.value[dim] ?: 5
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(guide.headline, color = stoneText, fontWeight = FontWeight.Bold)
        Text(guide.whatItMeans, color = stoneMuted)
        guide.askYourself.forEach { Text("• $it", color = stoneText) }
        Text(guide.lowMeaning, color = stoneMuted)
        Text(guide.highMeaning, color = stoneMuted)
        Text("Kleine Schritte: ${guide.smallSteps.joinToString(" · ")}", color = stoneText)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Adding a pair to the map replaces that dimension's entry. Disabling the buttons at 1
            // and 10 keeps scores within 1..10. For example, at a score of 10 only "−" is enabled.
            OutlinedButton(onClick = { scores.value = scores.value + (dim to score - 1) }, enabled = score > 1) { Text("−") }
            Text("Score: $score/10", color = stoneText, fontWeight = FontWeight.Bold)
            OutlinedButton(onClick = { scores.value = scores.value + (dim to score + 1) }, enabled = score < 10) { Text("+") }
        }
        Text(scoreMeaning(score), color = stoneMuted)
        OutlinedTextField(
            value = notes.value[dim].orEmpty(),
            onValueChange = { notes.value = notes.value + (dim to it) },
            label = { Text("Notiz zu ${dim.label}") },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

/**
 * A short analysis computed on the device, stored as the assessment's analysis when no AI is used.
 */
internal fun localWheelInsight(scores: Map<WheelDimension, Int>, notesText: String): String {
    // weakestDimension needs an assessment, so the scores are wrapped in a temporary one with
    // today's date. For the strongest dimension, maxByOrNull keeps the first maximum in map order
    // and falls back to the weakest dimension when the map is empty. For example, if Gesundheit is
    // 6 and all others are 5, the text reads "Stärkster Bereich: Gesundheit (6)". The notes are
    // trimmed and cut to 160 characters.
    val weakest = weakestDimension(WheelAssessment("local", LocalDate.now(), scores))
    val strongest = scores.maxByOrNull { it.value }?.key ?: weakest
    return buildString {
        append("Ø ${oneDecimal(scores.values.average())}. ")
        append("Stärkster Bereich: ${strongest.label} (${scores[strongest]}), schwächster: ${weakest.label} (${scores[weakest]}). ")
        append("Nächster kleiner Stein: ${guideForDimension(weakest).smallSteps.first()}.")
        if (notesText.isNotBlank()) append(" Deine Notizen: ${notesText.trim().take(160)}")
    }
}

/**
 * Pushes an assessment that is already stored locally; the result or the error becomes the status.
 */
internal suspend fun saveWheelAssessmentOnline(
    persist: (AppState) -> Unit,
    next: AppState,
    api: StoneApiClient,
    state: AppState,
    assessment: WheelAssessment,
) {
    // The next state is built from next, which already contains the locally saved assessment, not
    // from the older state. On success, the returned value becomes the message. On failure, the
    // exception's message does.
    val result = offMain { api.pushWheel(state.session, assessment) }
    persist(next.copy(message = result.getOrElse { it.message }))
}

/**
 * The AI answer only becomes the status message; it is not written into any assessment. The next
 * state is derived from the state passed in, and aiBusy is cleared only after that state has been
 * persisted.
 */
internal suspend fun generateWheelInsight(
    state: AppState,
    persist: (AppState) -> Unit,
    ai: GroqAiClient,
    scores: MutableState<Map<WheelDimension, Int>>,
    notes: MutableState<Map<WheelDimension, String>>,
    aiBusy: MutableState<Boolean>,
) {
    val prompt = buildWheelCoachPrompt(scores.value, notes.value)
    val answer = offMain { ai.complete(state.aiSettings, COACH_SYSTEM, prompt) }
    persist(state.copy(message = answer.getOrElse { it.message }))
    aiBusy.value = false
}

@Composable
private fun WheelGoalsCard(state: AppState, app: StoneActions, goalDim: MutableState<WheelDimension>) {
    var target by remember { mutableStateOf("8") }
    var date by remember { mutableStateOf("") }
    // This is read once per composition. The goal and delete handlers push to the server only in
    // online mode, but they always save locally.
    val online = state.session.onlineMode
    StoneCard {
        CardTitle("Ziele")
        ChoiceChips(WheelDimension.entries, { it == goalDim.value }, { "${it.emoji} ${it.label}" }) { goalDim.value = it }
        OutlinedTextField(target, { target = it }, label = { Text("Zielwert (1–10)") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(date, { date = it }, label = { Text("Zieldatum (yyyy-MM-dd, optional)") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            try {
                // A missing or unparseable target falls back to 8 and is clamped into 1..10, so
                // "15" becomes 10. The goal is built before anything is persisted, so a date that
                // fails to parse skips both the local save and the online save and leaves only the
                // message below.
                val goal = WheelGoal(goalDim.value, (target.toIntOrNull() ?: 8).coerceIn(1, 10), optionalDate(date))
                app.persist(setWheelGoal(state, goal))
                if (online) app.online { app.api.pushWheelGoal(it, goal) }
            } catch (e: DateTimeParseException) {
                app.persist(state.copy(message = "Zieldatum bitte als yyyy-MM-dd angeben."))
            }
        }) { Text("Ziel speichern") }
        // Each entry is a triple of the goal, the current score and the percentage. Dividing the
        // percentage by 100 converts it to the 0..1 range the indicator expects.
        wheelGoalProgress(state).forEach { (goal, current, percent) ->
            val until = goal.targetDate?.let { " · bis $it" }.orEmpty()
            Text("${goal.dimension.emoji} ${goal.dimension.label}: $current/${goal.targetScore} · $percent %$until", color = stoneText)
            LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
            // The goal is removed locally at once. Online mode additionally deletes it on the
            // server for this dimension.
            TextButton(onClick = {
                app.persist(deleteWheelGoal(state, goal.dimension))
                if (online) app.online { app.api.deleteWheelGoal(it, goal.dimension) }
            }) { Text("Ziel löschen") }
        }
    }
}

@Composable
private fun WheelStatsCard(state: AppState) {
    val stats = buildWheelStats(state.assessments)
    StoneCard {
        CardTitle("Statistik · ${stats.measurements} Messungen")
        WheelDimension.entries.forEach { dim ->
            val trend = stats.trendScores[dim]?.let { if (it > 0) " (+$it)" else " ($it)" }.orEmpty()
            // A dimension without an average shows a dash instead of a number.
            Text("${dim.emoji} ${dim.label}: Ø ${stats.averageScores[dim] ?: "–"}$trend", color = stoneText)
        }
        Text("Stärkste Bereiche: ${stats.strongestDimensions.joinToString { it.label }}", color = stoneText)
        Text("Schwächste Bereiche: ${stats.weakestDimensions.joinToString { it.label }}", color = stoneText)
        // When no dimension improved, a dash is shown instead of an empty list.
        Text("Am meisten verbessert: ${stats.mostImprovedDimensions.joinToString { it.label }.ifEmpty { "–" }}", color = stoneText)
        stats.insights.forEach { Text("• $it", color = stoneMuted) }
    }
    StoneCard {
        CardTitle("Verlauf")
        // Newest first; of two on one day, the later saved one.
        state.assessments.reversed().sortedByDescending { it.date }.forEach { assessment ->
            Text("${assessment.date} · Ø ${oneDecimal(assessment.scores.values.average())}", color = stoneText)
            // Only assessments that carry an analysis get a second line, so assessments saved
            // without one show just their date and average.
            assessment.aiAnalysis?.let { Text(it, color = stoneMuted) }
        }
    }
}
