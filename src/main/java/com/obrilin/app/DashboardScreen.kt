/*
 * Builds the home screen from AppState: a card of today's experience steps, three summary cards in
 * the order the chosen dashboard layout sets, and a coach card. Everything shown is derived again
 * on each composition through the domain builders (buildDailyExperience, buildDashboardSummary).
 * The only local state is the raw mood and note text of the quick check-in. Every button hands a
 * new state to StoneActions.persist, or a prompt to askCoach, and changes nothing itself.
 */
package com.obrilin.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.DashboardLayout
import com.obrilin.app.domain.buildDailyCoachPrompt
import com.obrilin.app.domain.buildDailyExperience
import com.obrilin.app.domain.buildDashboardSummary
import com.obrilin.app.domain.completeNextExperienceStep
import com.obrilin.app.domain.quickJournalCheckIn

@Composable
internal fun DashboardScreen(state: AppState, app: StoneActions) {
    val experience = buildDailyExperience(state)
    val summary = buildDashboardSummary(state)
    // Mood and note are kept only as raw text in this composition. They are not cleared after a
    // check-in, and they reset to 7 and empty when the screen leaves and returns.
    var mood by remember { mutableStateOf("7") }
    var note by remember { mutableStateOf("") }
    StoneCard {
        CardTitle(experience.headline)
        Text(experience.supportingText, color = stoneMuted)
        LinearProgressIndicator(progress = { experience.progress }, modifier = Modifier.fillMaxWidth())
        Text(experience.momentumLabel, color = stoneText)
        experience.steps.forEach { step ->
            Text("${if (step.done) "✓" else "○"} ${step.title} · ${step.actionLabel}", color = stoneText)
            Text(step.subtitle, color = stoneMuted)
        }
        // Each tap persists the state that completeNextExperienceStep returns, so the step list
        // and the progress bar above redraw from that new state.
        Button(onClick = { app.persist(completeNextExperienceStep(state)) }) { Text("Nächsten Stein setzen") }
    }
    // The chosen layout puts its part first; the others keep this order.
    val sections = listOf<Pair<DashboardLayout, @Composable () -> Unit>>(
        DashboardLayout.HABITS_FIRST to {
            StoneCard {
                CardTitle("Habits heute")
                Text("Erledigt: ${summary.completedToday}/${summary.totalToday}", color = stoneText)
                Text("Beste Serie: ${summary.currentHabitStreak} Tage", color = stoneText)
            }
        },
        DashboardLayout.WHEEL_FIRST to {
            StoneCard {
                CardTitle("Lebensrad")
                Text("Ø ${oneDecimal(summary.averageWheelScore)}", color = stoneText)
                Text("Niedrigste Bereiche: ${summary.lowestDimensions.joinToString { "${it.emoji} ${it.label}" }}", color = stoneText)
            }
        },
        DashboardLayout.JOURNAL_FIRST to {
            StoneCard {
                CardTitle("Reflexion")
                Text("Journal-Serie: ${summary.currentJournalStreak} Tage · Stimmung Ø ${oneDecimal(summary.moodAverage)}", color = stoneText)
                OutlinedTextField(mood, { mood = it }, label = { Text("Stimmung (1–10)") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(note, { note = it }, label = { Text("Kurze Notiz") }, modifier = Modifier.fillMaxWidth())
                // Text that is not a whole number falls back to 5; for example, "abc" or "7.5"
                // both give 5. Any range check is left to quickJournalCheckIn.
                Button(onClick = { app.persist(quickJournalCheckIn(state, mood.toIntOrNull() ?: 5, note)) }) { Text("Check-in speichern") }
            }
        },
    )
    // Sorting on a Boolean puts false first, and the sort is stable. With JOURNAL_FIRST the keys
    // are true, true, false, so the cards run journal, habits, wheel.
    sections.sortedBy { it.first != state.preferences.dashboardLayout }.forEach { it.second() }
    StoneCard {
        CardTitle("Coach")
        Text(summary.coachMessage, color = stoneText)
        // The button is disabled until aiSettings.configured is true. The coach's answer comes
        // back as the status line through askCoach.
        Button(onClick = { app.askCoach(buildDailyCoachPrompt(state)) }, enabled = state.aiSettings.configured) { Text("KI-Coach fragen") }
    }
}
