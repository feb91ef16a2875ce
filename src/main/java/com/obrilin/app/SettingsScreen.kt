/*
 * Collects account, sync, display, AI, data and feedback settings into cards on one screen. Simple
 * preferences are persisted on each change, while network work goes through StoneActions.online.
 * Login, registration and account linking return a session that replaces the current one. Sync
 * fetches every server list and merges each into local state with mergeById. The data card
 * exports, imports or clears the whole state through the repository. Text fields for credentials,
 * the AI key, import JSON and feedback are local state; they are not filled from AppState.
 */
package com.obrilin.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.DashboardLayout
import com.obrilin.app.domain.ThemePreference
import com.obrilin.app.domain.UserSession

@Composable
internal fun SettingsScreen(state: AppState, app: StoneActions) {
    val session = state.session
    // These form fields start empty on every visit and are never filled from the session.
    var firstName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    // This is the shared result handler: the returned session replaces the current one, and its
    // text becomes the status line.
    val signedIn = { s: AppState, result: Pair<UserSession, String> -> s.copy(session = result.first, message = result.second) }
    StoneCard {
        CardTitle("Account")
        // Every keystroke persists the address, so it is saved without pressing any button.
        OutlinedTextField(session.apiBaseUrl, { app.persist(state.copy(session = session.copy(apiBaseUrl = it))) }, label = { Text("Server-Adresse") }, modifier = Modifier.fillMaxWidth())
        // Shows the email, else the username, else a fixed fallback text.
        if (session.onlineMode) Text("Angemeldet als ${session.firstName} (${session.email ?: session.username ?: "ohne E-Mail"})", color = stoneText)
        else OutlinedTextField(firstName, { firstName = it }, label = { Text("Vorname") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(email, { email = it }, label = { Text("E-Mail") }, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(password, { password = it }, label = { Text("Passwort") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
        if (!session.onlineMode) {
            // Login and register pass the address directly because there is no session yet. online
            // still supplies a session, but it is not used here.
            Button(onClick = { app.online({ app.api.login(session.apiBaseUrl, email, password) }, signedIn) }) { Text("Anmelden") }
            Button(onClick = { app.online({ app.api.register(session.apiBaseUrl, firstName, email, password) }, signedIn) }) { Text("Registrieren") }
        } else {
            Button(onClick = { app.online({ app.api.connectAccount(it, email, password) }, signedIn) }) { Text("E-Mail verbinden") }
            OutlinedTextField(newPassword, { newPassword = it }, label = { Text("Neues Passwort") }, visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
            // The Passwort field above serves as the current password here.
            Button(onClick = { app.online { app.api.changePassword(it, password, newPassword) } }) { Text("Passwort ändern") }
            // A fresh UserSession keeps only the server address. Local habits, entries and other
            // data stay.
            OutlinedButton(onClick = {
                app.persist(state.copy(session = UserSession(apiBaseUrl = session.apiBaseUrl), message = "Abgemeldet."))
            }) { Text("Abmelden") }
            // The session is reset only after the server reports success. It uses the server
            // address from the state that is current at that moment.
            OutlinedButton(onClick = {
                app.online({ app.api.deleteAccount(it) }) { s, text -> s.copy(session = UserSession(apiBaseUrl = s.session.apiBaseUrl), message = text) }
            }) { Text("Account löschen") }
        }
    }
    StoneCard {
        CardTitle("Synchronisierung")
        Text(state.lastSyncMessage ?: "Noch nicht synchronisiert.", color = stoneMuted)
        Button(onClick = {
            app.online({ s ->
                runCatching {
                    // The five fetches run in order off the main thread. The first one that fails
                    // skips the rest and is caught below, so a failure also sets lastSyncMessage,
                    // which online's own error path would leave unchanged.
                    val habits = app.api.fetchTodayHabits(s)
                    val wheel = app.api.fetchWheelHistory(s)
                    val goals = app.api.fetchWheelGoals(s)
                    val journal = app.api.fetchJournal(s)
                    val shares = app.api.fetchPendingShares(s)
                    // The summary counts what the server sent, before any merge. The call returns
                    // a function rather than data, so the merge runs on latest when the call ends,
                    // not on the state from when the button was pressed. Goals are matched only by
                    // dimension. Assessments also match local-only items by date and scores, and
                    // journal entries by date and text.
                    val summary = "Synchronisiert: ${habits.size} Habits, ${wheel.size} Lebensräder, ${goals.size} Ziele, " +
                        "${journal.size} Journal-Einträge, ${shares.size} Einladungen."
                    { st: AppState ->
                        st.withServerHabits(habits).copy(
                            assessments = mergeById(st.assessments, wheel, { it.date to it.scores }) { it.id },
                            wheelGoals = mergeById(st.wheelGoals, goals) { it.dimension },
                            journalEntries = mergeById(st.journalEntries, journal, { it.date to it.text }) { it.id },
                            pendingShares = mergeById(st.pendingShares, shares) { it.id },
                            lastSyncMessage = summary,
                            message = summary,
                        )
                    }
                }.getOrElse { e -> { st: AppState -> st.copy(lastSyncMessage = e.message, message = e.message) } }
            }) { s, merge -> merge(s) }
        }) { Text("Jetzt synchronisieren") }
    }
    val preferences = state.preferences
    StoneCard {
        CardTitle("Darstellung")
        // Each chip persists at once; theme and layout need no save button.
        ChoiceChips(ThemePreference.entries, { it == preferences.themePreference }, { it.name }) {
            app.persist(state.copy(preferences = preferences.copy(themePreference = it)))
        }
        ChoiceChips(DashboardLayout.entries, { it == preferences.dashboardLayout }, { it.label }) {
            app.persist(state.copy(preferences = preferences.copy(dashboardLayout = it)))
        }
        OutlinedTextField(preferences.languageCode, { app.persist(state.copy(preferences = preferences.copy(languageCode = it))) }, label = { Text("Sprache") }, modifier = Modifier.fillMaxWidth())
        // This sends the preferences as they were when the card was composed. The button is shown
        // only when online.
        if (session.onlineMode) Button(onClick = { app.online { app.api.updateProfile(it, preferences) } }) { Text("Profil speichern") }
    }
    var key by remember { mutableStateOf("") }
    val ai = state.aiSettings
    StoneCard {
        CardTitle("KI (Groq)")
        // Only the masked form of a stored key is ever shown.
        if (ai.maskedKey.isNotEmpty()) Text("Gespeicherter Key: ${ai.maskedKey}", color = stoneMuted)
        OutlinedTextField(key, { key = it }, label = { Text("Groq API-Key") }, modifier = Modifier.fillMaxWidth())
        // The key is trimmed, and a blank field clears the stored key. The field is emptied
        // afterwards, so the key is visible only while typing.
        Button(onClick = {
            app.persist(state.copy(aiSettings = ai.copy(groqApiKey = key.trim().ifEmpty { null }), message = "KI-Key gespeichert."))
            key = ""
        }) { Text("Key speichern") }
        OutlinedTextField(ai.groqModel, { app.persist(state.copy(aiSettings = ai.copy(groqModel = it))) }, label = { Text("Modell") }, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Switch(checked = ai.llmEnabled, onCheckedChange = { app.persist(state.copy(aiSettings = ai.copy(llmEnabled = it))) })
            Text("KI aktiv", color = stoneText)
        }
    }
    val context = LocalContext.current
    var importText by remember { mutableStateOf("") }
    var exported by remember { mutableStateOf("") }
    StoneCard {
        CardTitle("Daten")
        // The export is both shown below and handed to the share chooser.
        Button(onClick = {
            exported = app.repo.exportJson(state)
            shareText(context, exported)
        }) { Text("JSON exportieren") }
        if (exported.isNotEmpty()) Text(exported, color = stoneMuted)
        OutlinedTextField(importText, { importText = it }, label = { Text("JSON zum Import") }, modifier = Modifier.fillMaxWidth())
        // On success, the imported state replaces the whole current state. On failure, the current
        // state stays and only the message changes.
        Button(onClick = {
            runCatching { app.repo.importJson(importText) }
                .onSuccess { app.persist(it.copy(message = "Daten importiert.")) }
                .onFailure { app.persist(state.copy(message = "Import fehlgeschlagen: ${it.message}")) }
        }) { Text("Importieren") }
        // Whatever state clear returns is persisted in place of the current one.
        OutlinedButton(onClick = { app.persist(app.repo.clear()) }) { Text("Lokale Daten löschen") }
    }
    var feedback by remember { mutableStateOf("") }
    StoneCard {
        CardTitle("Feedback")
        OutlinedTextField(feedback, { feedback = it }, label = { Text("Deine Nachricht") }, modifier = Modifier.fillMaxWidth())
        // The message stays in the field after sending.
        Button(onClick = { app.online { app.api.sendFeedback(it, feedback) } }) { Text("Feedback senden") }
    }
}
