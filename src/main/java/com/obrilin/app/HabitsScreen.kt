/*
 * Lists the active habits, each with today's status, its streak and buttons to log, edit, archive
 * or delete it, followed by one form that both creates and edits habits and a card of archived
 * habits. Every action first persists a new AppState built by a domain function. When the session
 * is online, it then repeats the same change on the server through StoneActions.online. The form
 * keeps a Habit draft plus raw minutes and start-date text. Bearbeiten loads a habit into that
 * draft, and a successful save resets it to a blank new habit.
 */
package com.obrilin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.Habit
import com.obrilin.app.domain.HabitFrequency
import com.obrilin.app.domain.HabitLogStatus
import com.obrilin.app.domain.WheelDimension
import com.obrilin.app.domain.applyHabitLog
import com.obrilin.app.domain.archiveHabit
import com.obrilin.app.domain.calculateCurrentStreak
import com.obrilin.app.domain.deleteHabitLocal
import com.obrilin.app.domain.nextHabitId
import com.obrilin.app.domain.restoreHabit
import com.obrilin.app.domain.todayStatus
import com.obrilin.app.domain.upsertHabit

import java.time.LocalDate
import java.time.format.DateTimeParseException

/**
 * These are the labels for the reminder-day chips. reminderDays stores indexes 0 to 6 into this
 * list, not the names.
 */
private val DAY_NAMES = listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")

/**
 * A null status means the habit has no log for that day yet.
 */
private fun statusLabel(status: HabitLogStatus?) = when (status) {
    HabitLogStatus.COMPLETED -> "erledigt"
    HabitLogStatus.SKIPPED -> "übersprungen"
    HabitLogStatus.FAILED -> "verfehlt"
    null -> "offen"
}

/**
 * The blank id marks a draft that has never been saved. Saving replaces it with nextHabitId, and
 * isNew relies on no stored habit having that id.
 */
private fun newHabit() = Habit(id = "", title = "", dimension = WheelDimension.GROWTH, durationMinutes = 2)

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HabitsScreen(state: AppState, app: StoneActions) {
    // The date is read on every composition, and the log buttons capture it, so logs go to the
    // date that was current when the card was drawn.
    val today = LocalDate.now()
    val online = state.session.onlineMode
    var draft by remember { mutableStateOf(newHabit()) }
    // Minutes and start date are kept as raw text beside the draft and are parsed only on save, so
    // half-typed input never corrupts the draft.
    var minutes by remember { mutableStateOf("2") }
    var start by remember { mutableStateOf("") }
    state.activeHabits.forEach { habit ->
        StoneCard {
            CardTitle("${habit.dimension.emoji} ${habit.title} · ${habit.durationMinutes ?: 2} Min")
            val streak = calculateCurrentStreak(state.habitLogs, habit.id, today)
            Text("Heute: ${statusLabel(todayStatus(state, habit.id, today))} · Serie: $streak", color = stoneMuted)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each button writes the log locally first. When online, it then pushes the same
                // status, and the server's reply text or error becomes the status line.
                listOf(HabitLogStatus.COMPLETED to "Erledigt", HabitLogStatus.SKIPPED to "Überspringen", HabitLogStatus.FAILED to "Verfehlt")
                    .forEach { (status, label) ->
                        OutlinedButton(onClick = {
                            app.persist(applyHabitLog(state, habit.id, today, status))
                            if (online) app.online { app.api.pushHabitLog(it, habit.id, today, status) }
                        }) { Text(label) }
                    }
                // This loads the habit into the form. A null duration or start date shows as an
                // empty field.
                TextButton(onClick = {
                    draft = habit
                    minutes = habit.durationMinutes?.toString().orEmpty()
                    start = habit.startDate?.toString().orEmpty()
                }) { Text("Bearbeiten") }
                TextButton(onClick = { app.persist(archiveHabit(state, habit.id)) }) { Text("Archivieren") }
                TextButton(onClick = {
                    app.persist(deleteHabitLocal(state, habit.id))
                    if (online) app.online { app.api.deleteHabit(it, habit.id) }
                }) { Text("Löschen") }
            }
        }
    }
    // This decides both the card title and whether saving calls pushHabit or updateHabit.
    val isNew = state.habits.none { it.id == draft.id }
    StoneCard {
        CardTitle(if (isNew) "Neuer Habit" else "Habit bearbeiten")
        OutlinedTextField(draft.title, { draft = draft.copy(title = it) }, label = { Text("Titel") }, modifier = Modifier.fillMaxWidth())
        ChoiceChips(WheelDimension.entries, { it == draft.dimension }, { "${it.emoji} ${it.label}" }) { draft = draft.copy(dimension = it) }
        ChoiceChips(HabitFrequency.entries, { it == draft.frequency }, { it.name }) { draft = draft.copy(frequency = it) }
        OutlinedTextField(draft.timeOfDay, { draft = draft.copy(timeOfDay = it) }, label = { Text("Tageszeit") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(
            draft.reminderTime.orEmpty(),
            { draft = draft.copy(reminderTime = it.ifBlank { null }) },
            label = { Text("Erinnerung (HH:mm)") },
            modifier = Modifier.fillMaxWidth(),
        )
        // Each tap toggles one day: with days 0 and 2 set, tapping 2 leaves 0, and tapping 4 gives
        // 0, 2 and 4.
        ChoiceChips(DAY_NAMES.indices.toList(), { it in draft.reminderDays }, { DAY_NAMES[it] }) { day ->
            draft = draft.copy(reminderDays = if (day in draft.reminderDays) draft.reminderDays - day else draft.reminderDays + day)
        }
        OutlinedTextField(minutes, { minutes = it }, label = { Text("Minuten") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(start, { start = it }, label = { Text("Start (yyyy-MM-dd)") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            try {
                // optionalDate can throw here, before anything is persisted, so a bad start date
                // saves nothing and the form keeps its text. Minutes that are not a number become
                // a null duration, which the card shows as 2. A blank title becomes "Mini-Habit".
                val habit = draft.copy(
                    id = draft.id.ifBlank { nextHabitId(state.habits) },
                    title = draft.title.trim().ifBlank { "Mini-Habit" },
                    durationMinutes = minutes.toIntOrNull(),
                    startDate = optionalDate(start),
                )
                app.persist(upsertHabit(state, habit))
                // isNew was read when the card was composed, so an edited habit goes to
                // updateHabit with its existing id.
                if (online) app.online { if (isNew) app.api.pushHabit(it, habit) else app.api.updateHabit(it, habit) }
                // The form resets only after a save has succeeded.
                draft = newHabit()
                minutes = "2"
                start = ""
            } catch (e: DateTimeParseException) {
                // The error is shown as the status line while every field keeps what was typed.
                app.persist(state.copy(message = "Startdatum bitte als yyyy-MM-dd angeben."))
            }
        }) { Text("Habit speichern") }
    }
    if (state.archivedHabits.isNotEmpty()) {
        StoneCard {
            CardTitle("Archiviert")
            state.archivedHabits.forEach { habit ->
                Text("${habit.dimension.emoji} ${habit.title}", color = stoneMuted)
                TextButton(onClick = { app.persist(restoreHabit(state, habit.id)) }) { Text("Wiederherstellen") }
            }
        }
    }
}
