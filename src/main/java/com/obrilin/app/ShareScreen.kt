/*
 * Renders the share screen, which has two cards. The first card shares the selected active habits
 * as plain text or exports them as a calendar file through the platform share sheet, and shows the
 * last generated output underneath. The second card loads pending invitations and accepts or
 * rejects each one. Every server call goes through app.online, which takes a call and a reducer
 * that turns a state and the call's result into the next state.
 */
package com.obrilin.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.generateHabitIcs
import com.obrilin.app.domain.generateHabitShareText

@Composable
internal fun ShareScreen(state: AppState, app: StoneActions) {
    val context = LocalContext.current
    // The selection starts with every active habit. It is remembered without a key, so habits that
    // become active later stay unselected until they are tapped.
    var chosen by remember { mutableStateOf(state.activeHabits.map { it.id }.toSet()) }
    var message by remember { mutableStateOf("") }
    var weeks by remember { mutableStateOf("1") }
    var preview by remember { mutableStateOf("") }
    // This is recomputed on every composition, so chosen ids that are no longer active drop out of
    // what gets shared.
    val habits = state.activeHabits.filter { it.id in chosen }
    StoneCard {
        CardTitle("Habits teilen")
        // Tapping a chip toggles its id: a selected habit is removed from the set and an
        // unselected one is added.
        ChoiceChips(state.activeHabits, { it.id in chosen }, { "${it.dimension.emoji} ${it.title}" }) { habit ->
            chosen = if (habit.id in chosen) chosen - habit.id else chosen + habit.id
        }
        OutlinedTextField(message, { message = it }, label = { Text("Nachricht (optional)") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            preview = generateHabitShareText(habits, message)
            shareText(context, preview)
        }) { Text("Als Text teilen") }
        OutlinedTextField(weeks, { weeks = it }, label = { Text("Wochen (1–12)") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            preview = generateHabitIcs(habits, durationWeeks = (weeks.toIntOrNull() ?: 1).coerceIn(1, 12))
            shareText(context, preview, "text/calendar")
        }) { Text("Kalender exportieren") }
        // The preview shows whichever output was generated last, text or calendar, and stays
        // hidden until one of the buttons has been pressed.
        if (preview.isNotEmpty()) Text(preview, color = stoneMuted)
    }
    StoneCard {
        CardTitle("Einladungen")
        Button(onClick = {
            app.online({ app.api.fetchPendingShares(it) }) { s, shares ->
                s.copy(pendingShares = shares, message = "${shares.size} Einladungen geladen.")
            }
        }) { Text("Einladungen laden") }
        state.pendingShares.forEach { share ->
            Text("${share.senderName}: ${share.message.orEmpty()} (${share.createdAt})", color = stoneText)
            Text(share.habitTitles.joinToString(" · "), color = stoneMuted)
            TextButton(onClick = {
                // The server copies the share's habits to this account; they are fetched right after.
                app.online({ app.api.acceptShare(it, share.id) to app.api.fetchTodayHabits(it) }) { s, (text, serverHabits) ->
                    s.withServerHabits(serverHabits).copy(
                        pendingShares = s.pendingShares.filterNot { it.id == share.id },
                        message = text,
                    )
                }
            }) { Text("Annehmen") }
            // Rejecting removes only this share from the local list. The status message is the
            // text the server returns.
            TextButton(onClick = {
                app.online({ app.api.rejectShare(it, share.id) }) { s, text ->
                    s.copy(pendingShares = s.pendingShares.filterNot { it.id == share.id }, message = text)
                }
            }) { Text("Ablehnen") }
        }
    }
}
