/*
 * Wraps the server's JSON REST API for accounts, habits, check-ins, the life wheel, journal
 * entries, feedback and shared habits, turning domain objects into JSON payloads and JSON
 * responses back into domain objects. Login, register and connectAccount build a new online
 * UserSession from the auth response. Every other call takes the bearer token from the session and
 * fails with IllegalArgumentException before any network traffic if the token is null. All traffic
 * goes through requestRaw, which makes one blocking HttpURLConnection request and throws
 * IllegalStateException on any non-2xx status; requestJson and requestArray parse its body and
 * treat a blank body as empty. The public methods return German status messages for display.
 */
package com.obrilin.app.data

import com.obrilin.app.domain.DashboardLayout
import com.obrilin.app.domain.Habit
import com.obrilin.app.domain.HabitLogStatus
import com.obrilin.app.domain.JournalEntry
import com.obrilin.app.domain.PendingHabitShare
import com.obrilin.app.domain.UserPreferences
import com.obrilin.app.domain.UserSession
import com.obrilin.app.domain.WheelAssessment
import com.obrilin.app.domain.WheelDimension
import com.obrilin.app.domain.WheelGoal

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

class StoneApiClient {
    /**
     * Returns the new session plus a greeting built from the user's first_name, falling back to
     * the email when that key is absent; a response without "user" or "access_token" throws inside
     * sessionFromAuth.
     */
    fun login(baseUrl: String, email: String, password: String): Pair<UserSession, String> {
        val json = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/user/auth/login",
            payload = JSONObject().put("email", email).put("password", password),
            token = null,
        )
        val session = sessionFromAuth(json, baseUrl)
        return session to "Angemeldet als ${json.getJSONObject("user").optString("first_name", email)}."
    }

    /**
     * username is sent as JSONObject.NULL so the key appears as an explicit null; putting a Kotlin
     * null would remove the key instead.
     */
    fun register(baseUrl: String, firstName: String, email: String, password: String): Pair<UserSession, String> {
        val json = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/user/auth/register",
            payload = JSONObject()
                .put("first_name", firstName)
                .put("email", email)
                .put("password", password)
                .put("username", JSONObject.NULL),
            token = null,
        )
        return sessionFromAuth(json, baseUrl) to "Account erstellt und angemeldet."
    }

    /**
     * Links email/password to the account behind the current token. The auth response replaces the
     * whole session, including the token, but keeps the session's base URL.
     */
    fun connectAccount(session: UserSession, email: String, password: String): Pair<UserSession, String> {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        val json = requestJson(
            method = "POST",
            baseUrl = session.apiBaseUrl,
            path = "/user/auth/connect",
            payload = JSONObject().put("email", email).put("password", password),
            token = token,
        )
        return sessionFromAuth(json, session.apiBaseUrl) to "E-Mail/Passwort verbunden."
    }

    fun changePassword(session: UserSession, oldPassword: String, newPassword: String): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        // The parsed response is discarded; only a non-2xx status matters, and it surfaces as an
        // exception.
        requestJson(
            method = "POST",
            baseUrl = session.apiBaseUrl,
            path = "/user/auth/password",
            payload = JSONObject().put("old_password", oldPassword).put("new_password", newPassword),
            token = token,
        )
        return "Passwort aktualisiert."
    }

    fun updateProfile(session: UserSession, preferences: UserPreferences): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        // Maps the enum to the lowercase wire strings. Because the when is used as a value it must
        // cover every constant, so adding a layout constant will not compile until it is mapped
        // here.
        val layout = when (preferences.dashboardLayout) {
            DashboardLayout.HABITS_FIRST -> "habits_first"
            DashboardLayout.WHEEL_FIRST -> "wheel_first"
            DashboardLayout.JOURNAL_FIRST -> "journal_first"
            DashboardLayout.BALANCED -> "balanced"
        }
        requestJson(
            method = "PATCH",
            baseUrl = session.apiBaseUrl,
            path = "/user/me",
            payload = JSONObject()
                .put("language_code", preferences.languageCode)
                .put("dashboard_layout", layout),
            token = token,
        )
        return "Profil-Einstellungen online gespeichert."
    }

    fun deleteAccount(session: UserSession): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        // Uses requestRaw instead of requestJson, so an empty or non-JSON success body is returned
        // unparsed rather than failing.
        requestRaw(
            method = "DELETE",
            baseUrl = session.apiBaseUrl,
            path = "/user/me",
            payload = null,
            token = token,
        )
        return "Account gelöscht."
    }

    fun fetchTodayHabits(session: UserSession): List<Habit> {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        // A blank response body becomes an empty array, so the result is then an empty list.
        return requestArray("GET", session.apiBaseUrl, "/habits/today", token)
            .toJsonObjects()
            .map { habitFromJson(it) }
    }

    fun pushHabit(session: UserSession, habit: Habit): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        // The response is parsed but not read, so the habit keeps whatever ID it had locally.
        requestJson(
            method = "POST",
            baseUrl = session.apiBaseUrl,
            path = "/habits/",
            payload = habitToPayload(habit),
            token = token,
        )
        return "Habit online gespeichert."
    }

    fun updateHabit(session: UserSession, habit: Habit): String {
        // Only purely numeric IDs are known to the server; other IDs exist locally only.
        if (!habit.id.all { it.isDigit() }) {
            return "Habit lokal aktualisiert; Online-Update nach Server-ID-Zuordnung möglich."
        }
        // Only all-digit IDs reach this point. For example, "42" sends PUT /habits/42, while
        // "a1b2" returned the local-only message above.
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        requestJson(
            method = "PUT",
            baseUrl = session.apiBaseUrl,
            path = "/habits/${habit.id}",
            payload = habitToPayload(habit),
            token = token,
        )
        return "Habit online aktualisiert."
    }

    fun deleteHabit(session: UserSession, habitId: String): String {
        // Same rule as updateHabit: an ID that is not all digits exists only locally, so nothing
        // is sent.
        if (!habitId.all { it.isDigit() }) return "Lokaler Habit gelöscht."
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        requestRaw(
            method = "DELETE",
            baseUrl = session.apiBaseUrl,
            path = "/habits/$habitId",
            payload = null,
            token = token,
        )
        return "Habit online gelöscht."
    }

    fun pushHabitLog(session: UserSession, habitId: String, date: LocalDate, status: HabitLogStatus): String {
        if (!habitId.all { it.isDigit() }) return "Lokal abgehakt; Online-Sync für lokal erzeugte Habit-IDs erfolgt später."
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        // LocalDate.toString gives ISO yyyy-MM-dd, and the status is sent as the enum constant's
        // name.
        val payload = JSONObject().put("date", date.toString()).put("status", status.name)
        requestJson("POST", session.apiBaseUrl, "/habits/$habitId/log", payload, token)
        return "Check-in online synchronisiert."
    }

    fun fetchWheelHistory(session: UserSession): List<WheelAssessment> {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        return requestArray("GET", session.apiBaseUrl, "/wheel/history", token)
            .toJsonObjects()
            .map { wheelFromJson(it) }
    }

    fun fetchWheelGoals(session: UserSession): List<WheelGoal> {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        return requestArray("GET", session.apiBaseUrl, "/wheel/goals", token)
            .toJsonObjects()
            .map { goalFromJson(it) }
    }

    fun pushWheel(session: UserSession, assessment: WheelAssessment): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        val scores = JSONObject()
        // Scores and notes are keyed by the dimension's enum constant name; a dimension missing
        // from the map is absent from the payload.
        assessment.scores.forEach { (dimension, value) -> scores.put(dimension.name, value) }
        val notes = JSONObject()
        assessment.notes.forEach { (dimension, note) -> notes.put(dimension.name, note) }
        // The AI analysis goes under the key "note"; when it is null, an explicit JSON null is
        // sent.
        val payload = JSONObject()
            .put("scores", scores)
            .put("notes", notes)
            .put("note", assessment.aiAnalysis ?: JSONObject.NULL)
        requestJson("POST", session.apiBaseUrl, "/wheel/", payload, token)
        return "Lebensrad online gespeichert."
    }

    fun pushWheelGoal(session: UserSession, goal: WheelGoal): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        val payload = JSONObject()
            .put("dimension", goal.dimension.name)
            .put("target_score", goal.targetScore)
            .put("target_date", goal.targetDate?.toString() ?: JSONObject.NULL)
        requestJson("POST", session.apiBaseUrl, "/wheel/goals", payload, token)
        return "Lebensrad-Ziel online gespeichert."
    }

    fun deleteWheelGoal(session: UserSession, dimension: WheelDimension): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        // Goals are addressed by dimension name in the path, so each delete removes the goal for
        // one dimension.
        requestRaw("DELETE", session.apiBaseUrl, "/wheel/goals/${dimension.name}", null, token)
        return "Lebensrad-Ziel online gelöscht."
    }

    fun fetchJournal(session: UserSession): List<JournalEntry> {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        return requestArray("GET", session.apiBaseUrl, "/journal", token)
            .toJsonObjects()
            .map { journalFromJson(it) }
    }

    fun pushJournal(session: UserSession, entry: JournalEntry): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        requestJson("POST", session.apiBaseUrl, "/journal/", journalPayload(entry), token)
        return "Journal online gespeichert."
    }

    fun updateJournal(session: UserSession, entry: JournalEntry): String {
        // Same local-ID rule as updateHabit: an ID with any non-digit is updated only on the
        // device.
        if (!entry.id.all { it.isDigit() }) {
            return "Journal lokal aktualisiert; Online-Update nach Server-ID-Zuordnung möglich."
        }
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        requestJson(
            method = "PUT",
            baseUrl = session.apiBaseUrl,
            path = "/journal/${entry.id}",
            payload = journalPayload(entry),
            token = token,
        )
        return "Journal online aktualisiert."
    }

    fun deleteJournal(session: UserSession, entryId: String): String {
        // Local-only entries are deleted without a request.
        if (!entryId.all { it.isDigit() }) return "Journal lokal gelöscht."
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        requestRaw(
            method = "DELETE",
            baseUrl = session.apiBaseUrl,
            path = "/journal/$entryId",
            payload = null,
            token = token,
        )
        return "Journal online gelöscht."
    }

    fun sendFeedback(session: UserSession, message: String): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        requestJson("POST", session.apiBaseUrl, "/feedback/", JSONObject().put("message", message), token)
        return "Feedback gesendet."
    }

    fun fetchPendingShares(session: UserSession): List<PendingHabitShare> {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        return requestArray("GET", session.apiBaseUrl, "/habits/shares/pending", token)
            .toJsonObjects()
            .map { share ->
                val id = share.optString("id", UUID.randomUUID().toString())
                // Uses the nested sender object's first_name when "sender" is an object; otherwise
                // sender_name, and "Kontakt" when that key is absent too.
                val senderName = share.optJSONObject("sender")?.optString("first_name")
                    ?: share.optString("sender_name", "Kontakt")
                // createdAt keeps the first ten characters of created_at, the date part of an ISO
                // timestamp, and parses them as a LocalDate. A shorter string throws, and a
                // missing value falls back to today.
                PendingHabitShare(
                    id = id,
                    senderName = senderName,
                    message = share.optNullableString("message"),
                    habitTitles = share.optJSONArray("habits").toJsonObjects().map { it.optString("title", "Habit") },
                    createdAt = share.optNullableString("created_at")?.substring(0, 10)?.let(LocalDate::parse) ?: LocalDate.now(),
                )
            }
    }

    fun acceptShare(session: UserSession, shareId: String): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        // Sends an empty JSON object as the POST body; because the payload is non-null, requestRaw
        // writes "{}".
        requestJson("POST", session.apiBaseUrl, "/habits/shares/$shareId/accept", JSONObject(), token)
        return "Geteilte Habits angenommen."
    }

    fun rejectShare(session: UserSession, shareId: String): String {
        val token = requireNotNull(session.token) { "Nicht angemeldet" }
        // Mirrors acceptShare with the reject endpoint; the response is ignored.
        requestJson("POST", session.apiBaseUrl, "/habits/shares/$shareId/reject", JSONObject(), token)
        return "Share abgelehnt."
    }

    /**
     * firstName falls back to username, then to "User", only when keys are absent. getString makes
     * access_token mandatory. Trailing slashes are trimmed so the stored base URL joins cleanly
     * with paths that start with "/".
     */
    private fun sessionFromAuth(json: JSONObject, baseUrl: String): UserSession {
        val user = json.getJSONObject("user")
        return UserSession(
            firstName = user.optString("first_name", user.optString("username", "User")),
            email = user.optNullableString("email"),
            username = user.optNullableString("username"),
            telegramId = user.optNullableString("telegram_id"),
            token = json.getString("access_token"),
            apiBaseUrl = baseUrl.trimEnd('/'),
            onlineMode = true,
        )
    }

    /**
     * reminderDays are sorted so the array order is stable whatever the set's iteration order.
     * Nullable fields are sent as explicit JSON nulls so their keys are always present.
     */
    private fun habitToPayload(habit: Habit): JSONObject {
        return JSONObject()
            .put("title", habit.title)
            .put("dimension", habit.dimension.name)
            .put("frequency", habit.frequency.name)
            .put("time_of_day", habit.timeOfDay)
            .put("reminder_time", habit.reminderTime ?: JSONObject.NULL)
            .put("reminder_days", JSONArray(habit.reminderDays.sorted()))
            .put("duration_minutes", habit.durationMinutes ?: JSONObject.NULL)
            .put("start_date", habit.startDate?.toString() ?: JSONObject.NULL)
    }

    /**
     * Tags keep their list order; the mood score and text are sent as they are.
     */
    private fun journalPayload(entry: JournalEntry): JSONObject {
        return JSONObject()
            .put("date", entry.date.toString())
            .put("mood_score", entry.moodScore)
            .put("text", entry.text)
            .put("tags", JSONArray(entry.tags))
    }

    /**
     * A blank body, such as 204 No Content, yields an empty object. Any other body must be valid
     * JSON, or the JSONObject constructor throws JSONException.
     */
    private fun requestJson(method: String, baseUrl: String, path: String, payload: JSONObject?, token: String?): JSONObject {
        val raw = requestRaw(method, baseUrl, path, payload, token)
        return if (raw.isBlank()) JSONObject() else JSONObject(raw)
    }

    /**
     * Always sends no payload; a blank body gives an empty array, and a body that is not a JSON
     * array throws JSONException.
     */
    private fun requestArray(method: String, baseUrl: String, path: String, token: String?): JSONArray {
        val raw = requestRaw(method, baseUrl, path, null, token)
        return if (raw.isBlank()) JSONArray() else JSONArray(raw)
    }

    private fun requestRaw(method: String, baseUrl: String, path: String, payload: JSONObject?, token: String?): String {
        // Trimming here covers login and register, which pass the raw user-entered base URL. For
        // example, a base ending in "/api/" plus "/journal" becomes ".../api/journal".
        val connection = (URL("${baseUrl.trimEnd('/')}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Timeouts are in milliseconds: 15 s to connect, 60 s between reads of the response.
            connectTimeout = 15_000
            readTimeout = 60_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (token != null) setRequestProperty("Authorization", "Bearer $token")
            // A body is written only for non-GET calls with a payload. GET requests and
            // payload-free DELETEs send none, though the Content-Type header is still set.
            if (payload != null && method != "GET") {
                doOutput = true
                outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        // Reading responseCode sends the request if it has not gone yet and blocks until the
        // status line arrives.
        val code = connection.responseCode
        val body = if (code in 200..299) {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } else {
            // errorStream can be null for some failures, in which case the message body becomes an
            // empty string.
            connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
        }
        // Any non-2xx status throws IllegalStateException with a message like "HTTP 404: <body>",
        // which callers see as the failure text.
        check(code in 200..299) { "HTTP $code: $body" }
        return body
    }
}
