/*
 * Shows a form that creates or edits journal entries, filter fields, the matching entries and
 * statistics over the whole journal. The form and filter fields are local text state. Saving
 * parses that text into a JournalEntry, persists the changed entry list with a status message and,
 * when online, pushes or updates the entry on the server. Each listed entry can load itself into
 * the form, delete itself locally and on the server, or ask the coach for a reflection. The filter
 * is rebuilt from its text fields on every composition.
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

import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.JournalEntry
import com.obrilin.app.domain.JournalFilter
import com.obrilin.app.domain.buildJournalCoachPrompt
import com.obrilin.app.domain.buildJournalStats
import com.obrilin.app.domain.filterJournal
import com.obrilin.app.domain.nextEntryId

import java.time.LocalDate
import java.time.format.DateTimeParseException

@Composable
internal fun JournalScreen(state: AppState, app: StoneActions) {
    val online = state.session.onlineMode
    // Null means the form creates a new entry. A non-null value is the stored entry being edited,
    // and it supplies the saved entry's id and createdAt.
    var editing by remember { mutableStateOf<JournalEntry?>(null) }
    // This is today's date as text, taken once when the screen is first composed.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var mood by remember { mutableStateOf("7") }
    var text by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    var moodMin by remember { mutableStateOf("") }
    var moodMax by remember { mutableStateOf("") }
    var from by remember { mutableStateOf("") }
    var to by remember { mutableStateOf("") }
    StoneCard {
        CardTitle(if (editing == null) "Neuer Eintrag" else "Eintrag bearbeiten")
        OutlinedTextField(date, { date = it }, label = { Text("Datum (yyyy-MM-dd)") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(mood, { mood = it }, label = { Text("Stimmung (1–10)") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(text, { text = it }, label = { Text("Text") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(tags, { tags = it }, label = { Text("Tags (mit Komma)") }, modifier = Modifier.fillMaxWidth())
        Button(onClick = {
            try {
                val previous = editing
                // A blank date means today. Mood is clamped to 1–10, so "12" gives 10 and "x"
                // gives 5. Tags "a, ,b" give a and b.
                val entry = JournalEntry(
                    id = previous?.id ?: nextEntryId(state.journalEntries),
                    date = optionalDate(date) ?: LocalDate.now(),
                    moodScore = (mood.toIntOrNull() ?: 5).coerceIn(1, 10),
                    text = text.trim(),
                    tags = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() },
                    createdAt = previous?.createdAt ?: LocalDate.now(),
                )
                // A new entry is appended. An edited entry replaces the one with the same id in
                // place, which keeps the list order.
                val entries = if (previous == null) state.journalEntries + entry else state.journalEntries.map { if (it.id == entry.id) entry else it }
                app.persist(state.copy(journalEntries = entries, message = "Journal-Eintrag gespeichert."))
                if (online) app.online { if (previous == null) app.api.pushJournal(it, entry) else app.api.updateJournal(it, entry) }
                // Date and mood keep their last values for the next entry; only the edit target,
                // text and tags are cleared.
                editing = null
                text = ""
                tags = ""
            } catch (e: DateTimeParseException) {
                app.persist(state.copy(message = "Datum bitte als yyyy-MM-dd angeben."))
            }
        }) { Text("Eintrag speichern") }
    }
    StoneCard {
        CardTitle("Filter")
        OutlinedTextField(search, { search = it }, label = { Text("Suche") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(moodMin, { moodMin = it }, label = { Text("Stimmung min") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(moodMax, { moodMax = it }, label = { Text("Stimmung max") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(from, { from = it }, label = { Text("Von (yyyy-MM-dd)") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(to, { to = it }, label = { Text("Bis (yyyy-MM-dd)") }, modifier = Modifier.fillMaxWidth())
    }
    // A date bound that does not parse (yet) is left out of the filter rather than failing.
    val filter = JournalFilter(
        search = search,
        moodMin = moodMin.toIntOrNull(),
        moodMax = moodMax.toIntOrNull(),
        dateFrom = runCatching { optionalDate(from) }.getOrNull(),
        dateTo = runCatching { optionalDate(to) }.getOrNull(),
    )
    // The list is recomputed from all entries on each composition, so edits and deletes show at
    // once.
    filterJournal(state.journalEntries, filter).forEach { entry ->
        StoneCard {
            CardTitle("${entry.date} · Stimmung ${entry.moodScore}/10")
            Text(entry.text, color = stoneText)
            if (entry.tags.isNotEmpty()) Text(entry.tags.joinToString(" ") { "#$it" }, color = stoneMuted)
            // Tags are joined with a comma, so saving again splits them back into the same list.
            TextButton(onClick = {
                editing = entry
                date = entry.date.toString()
                mood = entry.moodScore.toString()
                text = entry.text
                tags = entry.tags.joinToString(", ")
            }) { Text("Bearbeiten") }
            // The entry is removed by id locally first; when online, the server is then asked to
            // delete the same id.
            TextButton(onClick = {
                app.persist(state.copy(journalEntries = state.journalEntries.filterNot { it.id == entry.id }, message = "Journal-Eintrag gelöscht."))
                if (online) app.online { app.api.deleteJournal(it, entry.id) }
            }) { Text("Löschen") }
            // The prompt is built from this entry together with the whole journal.
            TextButton(
                onClick = { app.askCoach(buildJournalCoachPrompt(entry, state.journalEntries)) },
                enabled = state.aiSettings.configured,
            ) { Text("KI-Reflexion") }
        }
    }
    // Statistics are built from every entry, not from the filtered list above.
    val stats = buildJournalStats(state.journalEntries)
    StoneCard {
        CardTitle("Statistik")
        Text("Einträge: ${stats.entryCount} · Stimmung Ø ${stats.averageMood}", color = stoneText)
        Text("Serie: ${stats.currentStreak} Tage · Diese Woche: ${stats.thisWeekEntries}", color = stoneText)
        Text("Bester Tag: ${stats.bestDate ?: "–"} · Schwächster Tag: ${stats.worstDate ?: "–"}", color = stoneText)
        stats.insights.forEach { Text("• $it", color = stoneMuted) }
    }
}
