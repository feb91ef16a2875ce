/*
 * Persists the whole AppState as one JSON string in private SharedPreferences and converts it to
 * and from JSON. load, save and clear work on that single stored key, and exportJson and
 * importJson reuse the same encodeState and decodeState pair. decoding is lenient: absent sections
 * and fields take inline defaults, unknown enum names fall back, and empty habit or assessment
 * lists are replaced with defaults. The snake_case readers at the end handle a second JSON shape
 * whose timestamps are cut to their date part, and they share the same nullable and array helpers.
 */
package com.obrilin.app.data

import android.content.Context
import android.content.SharedPreferences
import com.obrilin.app.domain.AiSettings
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.DashboardLayout
import com.obrilin.app.domain.Habit
import com.obrilin.app.domain.HabitFrequency
import com.obrilin.app.domain.HabitLog
import com.obrilin.app.domain.HabitLogStatus
import com.obrilin.app.domain.JournalEntry
import com.obrilin.app.domain.PendingHabitShare
import com.obrilin.app.domain.ThemePreference
import com.obrilin.app.domain.UserPreferences
import com.obrilin.app.domain.UserSession
import com.obrilin.app.domain.WheelAssessment
import com.obrilin.app.domain.WheelDimension
import com.obrilin.app.domain.WheelGoal
import com.obrilin.app.domain.defaultAssessment
import com.obrilin.app.domain.defaultHabits
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no in-memory copy: each load reads and decodes the stored string again, so callers must
 * hold on to the AppState they get back.
 */
class StoneRepository(context: Context) {
    /**
     * This preferences file holds only KEY_STATE here, and clear() wipes the whole file.
     */
    private val prefs = context.getSharedPreferences("obrilin-native", Context.MODE_PRIVATE)

    fun load(): AppState {
        // With nothing stored yet, as on first run or after clear, this returns a fresh AppState
        // with the default habits and assessment.
        val raw = prefs.getString(KEY_STATE, null) ?: return AppState()
        // Any exception while parsing or decoding, such as malformed JSON or an unreadable date,
        // gives a default state whose lastSyncMessage carries the error text. The broken string
        // stays stored until the next save overwrites it.
        return runCatching { decodeState(JSONObject(raw)) }
            .getOrElse {
                AppState(lastSyncMessage = "Lokaler Speicher wurde zurückgesetzt: ${it.message}")
            }
    }

    fun save(state: AppState): AppState {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following load already sees the new value. Returning the same state lets callers
        // wrap a state update in save.
        prefs.edit().putString(KEY_STATE, encodeState(state).toString()).apply()
        return state
    }

    /**
     * The export redacts the Groq key and indents by 2 spaces, so importing an export yields
     * aiSettings without a key.
     */
    fun exportJson(state: AppState): String = encodeState(state, true).toString(2)

    /**
     * Unlike load, this catches no errors: invalid JSON or a bad date string propagates to the
     * caller.
     */
    fun importJson(raw: String): AppState = decodeState(JSONObject(raw))

    fun clear(): AppState {
        // Removes every key in this preferences file. The returned state is built from defaults
        // and is not reloaded from storage.
        prefs.edit().clear().apply()
        return AppState(lastSyncMessage = "Lokale ObriLin-Daten gelöscht.")
    }

    companion object {
        /**
         * Changing this key makes load ignore earlier saved data and start from defaults.
         */
        private const val KEY_STATE = "state-v2"
    }
}

// With redactSecrets set, the Groq API key is written as null.
fun encodeState(state: AppState, redactSecrets: Boolean = false): JSONObject = JSONObject()
    .put("session", JSONObject()
        .put("firstName", state.session.firstName)
        .put("email", state.session.email ?: JSONObject.NULL)
        .put("username", state.session.username ?: JSONObject.NULL)
        .put("telegramId", state.session.telegramId ?: JSONObject.NULL)
        .put("token", state.session.token ?: JSONObject.NULL)
        .put("apiBaseUrl", state.session.apiBaseUrl)
        .put("onlineMode", state.session.onlineMode))
    .put("preferences", JSONObject()
        .put("languageCode", state.preferences.languageCode)
        .put("themePreference", state.preferences.themePreference.name)
        .put("dashboardLayout", state.preferences.dashboardLayout.name)
        .put("wheelOnboardingCompleted", state.preferences.wheelOnboardingCompleted)
        .put("welcomeDismissed", state.preferences.welcomeDismissed))
    .put("aiSettings", JSONObject()
        .put("groqApiKey", if (redactSecrets) JSONObject.NULL else state.aiSettings.groqApiKey ?: JSONObject.NULL)
        .put("groqModel", state.aiSettings.groqModel)
        .put("llmEnabled", state.aiSettings.llmEnabled))
    .put("habits", JSONArray(state.habits.map {
        // Enums are stored by name so that decodeState can restore them with valueOf. Reminder
        // days are sorted, so the same set always encodes in the same order.
        JSONObject()
            .put("id", it.id)
            .put("title", it.title)
            .put("dimension", it.dimension.name)
            .put("frequency", it.frequency.name)
            .put("timeOfDay", it.timeOfDay)
            .put("reminderTime", it.reminderTime ?: JSONObject.NULL)
            .put("reminderDays", JSONArray(it.reminderDays.sorted()))
            .put("durationMinutes", it.durationMinutes ?: JSONObject.NULL)
            .put("createdAt", it.createdAt.toString())
            .put("startDate", it.startDate?.toString() ?: JSONObject.NULL)
            .put("archived", it.archived)
    }))
    .put("habitLogs", JSONArray(state.habitLogs.map {
        // A log carries no id of its own and refers to its habit only by habitId, which
        // decodeState does not check against the habit list.
        JSONObject()
            .put("habitId", it.habitId)
            .put("date", it.date.toString())
            .put("status", it.status.name)
    }))
    .put("assessments", JSONArray(state.assessments.map {
        // Scores and notes become objects keyed by dimension name. A dimension missing from scores
        // reads back as 5.
        JSONObject()
            .put("id", it.id)
            .put("date", it.date.toString())
            .put("scores", JSONObject().also { scores -> it.scores.forEach { (d, v) -> scores.put(d.name, v) } })
            .put("notes", JSONObject().also { notes -> it.notes.forEach { (d, v) -> notes.put(d.name, v) } })
            .put("aiAnalysis", it.aiAnalysis ?: JSONObject.NULL)
    }))
    .put("wheelGoals", JSONArray(state.wheelGoals.map {
        // A targetScore missing on read comes back as 7, and a null targetDate stays null.
        JSONObject()
            .put("dimension", it.dimension.name)
            .put("targetScore", it.targetScore)
            .put("targetDate", it.targetDate?.toString() ?: JSONObject.NULL)
    }))
    .put("journalEntries", JSONArray(state.journalEntries.map {
        JSONObject()
            .put("id", it.id)
            .put("date", it.date.toString())
            .put("moodScore", it.moodScore)
            .put("text", it.text)
            .put("tags", JSONArray(it.tags))
            .put("createdAt", it.createdAt.toString())
    }))
    .put("pendingShares", JSONArray(state.pendingShares.map {
        JSONObject()
            .put("id", it.id)
            .put("senderName", it.senderName)
            .put("message", it.message ?: JSONObject.NULL)
            .put("habitTitles", JSONArray(it.habitTitles))
            .put("createdAt", it.createdAt.toString())
    }))
    .put("lastSyncMessage", state.lastSyncMessage ?: JSONObject.NULL)

/**
 * Builds the AppState field by field and needs no particular key. An absent section becomes an
 * empty object and an absent field takes the default given inline. An enum name that does not
 * match falls back through runCatching. A date string that LocalDate.parse cannot read throws, and
 * load turns that into a reset state.
 */
fun decodeState(json: JSONObject): AppState {
    val sessionJson = json.optJSONObject("session") ?: JSONObject()
    val session = UserSession(
        firstName = sessionJson.optString("firstName", "Alex"),
        email = sessionJson.optNullableString("email"),
        username = sessionJson.optNullableString("username"),
        telegramId = sessionJson.optNullableString("telegramId"),
        token = sessionJson.optNullableString("token"),
        apiBaseUrl = sessionJson.optString("apiBaseUrl", "https://obrilin.example"),
        onlineMode = sessionJson.optBoolean("onlineMode", false)
    )
    val preferencesJson = json.optJSONObject("preferences") ?: JSONObject()
    val preferences = UserPreferences(
        languageCode = preferencesJson.optString("languageCode", "de"),
        themePreference = runCatching { ThemePreference.valueOf(preferencesJson.optString("themePreference")) }.getOrDefault(ThemePreference.SYSTEM),
        dashboardLayout = runCatching { DashboardLayout.valueOf(preferencesJson.optString("dashboardLayout")) }.getOrDefault(DashboardLayout.BALANCED),
        wheelOnboardingCompleted = preferencesJson.optBoolean("wheelOnboardingCompleted", false),
        welcomeDismissed = preferencesJson.optBoolean("welcomeDismissed", false)
    )
    val aiSettingsJson = json.optJSONObject("aiSettings") ?: JSONObject()
    val aiSettings = AiSettings(
        groqApiKey = aiSettingsJson.optNullableString("groqApiKey"),
        groqModel = aiSettingsJson.optString("groqModel", "llama-3.3-70b-versatile"),
        llmEnabled = aiSettingsJson.optBoolean("llmEnabled", false)
    )
    // A missing id gets a new random UUID on every decode, so such a habit changes identity each
    // time it is loaded. An empty or missing list is replaced by defaultHabits(), so a state with
    // zero habits decodes to the defaults.
    val habits = json.optJSONArray("habits").toList { obj ->
        Habit(
            id = obj.optString("id", UUID.randomUUID().toString()),
            title = obj.optString("title", "Habit"),
            dimension = runCatching { WheelDimension.valueOf(obj.optString("dimension")) }.getOrDefault(WheelDimension.GROWTH),
            frequency = runCatching { HabitFrequency.valueOf(obj.optString("frequency")) }.getOrDefault(HabitFrequency.DAILY),
            timeOfDay = obj.optString("timeOfDay", "anytime"),
            reminderTime = obj.optNullableString("reminderTime"),
            reminderDays = obj.optJSONArray("reminderDays").intSetOrDefault(setOf(0, 1, 2, 3, 4, 5, 6)),
            durationMinutes = obj.optNullableInt("durationMinutes"),
            createdAt = obj.optNullableString("createdAt")?.let(LocalDate::parse) ?: LocalDate.now(),
            startDate = obj.optNullableString("startDate")?.let(LocalDate::parse),
            archived = obj.optBoolean("archived", false)
        )
    }.ifEmpty { defaultHabits() }
    // Here the date has no fallback: a missing date becomes an empty string and LocalDate.parse
    // throws. An unknown status counts as COMPLETED.
    val habitLogs = json.optJSONArray("habitLogs").toList { obj ->
        HabitLog(
            habitId = obj.optString("habitId"),
            date = LocalDate.parse(obj.optString("date")),
            status = runCatching { HabitLogStatus.valueOf(obj.optString("status")) }.getOrDefault(HabitLogStatus.COMPLETED)
        )
    }
    // Every WheelDimension gets a score, 5 by default, so scores always has one entry per
    // dimension, while notes keeps only dimensions with a non-null value. As with habits, an empty
    // list becomes a single defaultAssessment().
    val assessments = json.optJSONArray("assessments").toList { obj ->
        val scoresObj = obj.optJSONObject("scores") ?: JSONObject()
        val notesObj = obj.optJSONObject("notes") ?: JSONObject()
        WheelAssessment(
            id = obj.optString("id", UUID.randomUUID().toString()),
            date = obj.optNullableString("date")?.let(LocalDate::parse) ?: LocalDate.now(),
            scores = WheelDimension.entries.associateWith { dimension -> scoresObj.optInt(dimension.name, 5) },
            notes = WheelDimension.entries.mapNotNull { dimension ->
                notesObj.optNullableString(dimension.name)?.let { dimension to it }
            }.toMap(),
            aiAnalysis = obj.optNullableString("aiAnalysis")
        )
    }.ifEmpty { listOf(defaultAssessment()) }
    // An unknown dimension name becomes GROWTH, and goals are not deduplicated by dimension, so
    // several can share one.
    val wheelGoals = json.optJSONArray("wheelGoals").toList { obj ->
        WheelGoal(
            dimension = runCatching { WheelDimension.valueOf(obj.optString("dimension")) }.getOrDefault(WheelDimension.GROWTH),
            targetScore = obj.optInt("targetScore", 7),
            targetDate = obj.optNullableString("targetDate")?.let(LocalDate::parse)
        )
    }
    // Blank tags are dropped by stringList, and a missing moodScore reads as 5.
    val journalEntries = json.optJSONArray("journalEntries").toList { obj ->
        JournalEntry(
            id = obj.optString("id", UUID.randomUUID().toString()),
            date = obj.optNullableString("date")?.let(LocalDate::parse) ?: LocalDate.now(),
            moodScore = obj.optInt("moodScore", 5),
            text = obj.optString("text", ""),
            tags = obj.optJSONArray("tags").stringList(),
            createdAt = obj.optNullableString("createdAt")?.let(LocalDate::parse) ?: LocalDate.now()
        )
    }
    val pendingShares = json.optJSONArray("pendingShares").toList { obj ->
        PendingHabitShare(
            id = obj.optString("id", UUID.randomUUID().toString()),
            senderName = obj.optString("senderName", "Kontakt"),
            message = obj.optNullableString("message"),
            habitTitles = obj.optJSONArray("habitTitles").stringList(),
            createdAt = obj.optNullableString("createdAt")?.let(LocalDate::parse) ?: LocalDate.now()
        )
    }
    // message is never read, so it is always null after decoding.
    return AppState(
        session = session,
        preferences = preferences,
        aiSettings = aiSettings,
        habits = habits,
        habitLogs = habitLogs,
        assessments = assessments,
        wheelGoals = wheelGoals,
        journalEntries = journalEntries,
        pendingShares = pendingShares,
        lastSyncMessage = json.optNullableString("lastSyncMessage")
    )
}

/**
 * Returns null for an absent key or a JSON null. Any other value comes back as text, so the number
 * 3 gives "3".
 */
internal fun JSONObject.optNullableString(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

/**
 * optInt coerces numeric strings and gives 0 for values it cannot convert, so "abc" yields 0
 * rather than null.
 */
private fun JSONObject.optNullableInt(key: String): Int? = if (has(key) && !isNull(key)) optInt(key) else null

/**
 * A null array gives an empty list, and blank entries are skipped, so ["a", "", " "] gives ["a"].
 */
private fun JSONArray?.stringList(): List<String> =
    if (this == null) emptyList()
    else buildList {
        for (index in 0 until length()) {
            optString(index).takeIf(String::isNotBlank)?.let(::add)
        }
    }

/**
 * Only a missing array uses the default. A present empty array gives an empty set, duplicates
 * collapse so that [1,1,3] gives {1,3}, and non-numeric entries become 0.
 */
private fun JSONArray?.intSetOrDefault(default: Set<Int>): Set<Int> =
    if (this == null) default else buildSet {
        for (index in 0 until length()) add(optInt(index))
    }

/**
 * Elements that are not JSON objects are skipped without error, and the mapper runs once per
 * object in array order.
 */
private fun <T> JSONArray?.toList(mapper: (JSONObject) -> T): List<T> =
    if (this == null) emptyList()
    else buildList {
        for (i in 0 until length()) {
            optJSONObject(i)?.let { add(mapper(it)) }
        }
    }

// Reads a habit from snake_case JSON; only the first 10 characters of created_at are parsed as the date.
internal fun habitFromJson(obj: JSONObject): Habit = Habit(
    id = obj.optString("id", UUID.randomUUID().toString()),
    title = obj.optString("title", "Habit"),
    dimension = runCatching { WheelDimension.valueOf(obj.optString("dimension")) }
        .getOrDefault(WheelDimension.GROWTH),
    frequency = runCatching { HabitFrequency.valueOf(obj.optString("frequency")) }
        .getOrDefault(HabitFrequency.DAILY),
    timeOfDay = obj.optString("time_of_day", "anytime"),
    reminderTime = obj.optNullableString("reminder_time"),
    reminderDays = obj.optJSONArray("reminder_days").intSetOrDefault((0..6).toSet()),
    durationMinutes = obj.optNullableInt("duration_minutes"),
    createdAt = obj.optNullableString("created_at")
        ?.substring(0, 10)
        ?.let(LocalDate::parse)
        ?: LocalDate.now(),
    archived = obj.optBoolean("is_archived", false)
)

/**
 * Reads a snake_case assessment whose date is cut to its first 10 characters, so a full timestamp
 * parses as its yyyy-MM-dd part. Scores and notes still use the enum names as keys, and missing
 * scores default to 5.
 */
internal fun wheelFromJson(obj: JSONObject): WheelAssessment {
    val scoresObj = obj.optJSONObject("scores") ?: JSONObject()
    val notesObj = obj.optJSONObject("notes") ?: JSONObject()
    return WheelAssessment(
        id = obj.optString("id", UUID.randomUUID().toString()),
        date = obj.optNullableString("date")
            ?.substring(0, 10)
            ?.let(LocalDate::parse)
            ?: LocalDate.now(),
        scores = WheelDimension.entries.associateWith { d -> scoresObj.optInt(d.name, 5) },
        notes = WheelDimension.entries.mapNotNull { d ->
            notesObj.optNullableString(d.name)?.let { d to it }
        }.toMap(),
        aiAnalysis = obj.optNullableString("ai_analysis")
    )
}

/**
 * Unlike the other snake_case readers, this parses target_date whole, so it must already be a
 * plain ISO date.
 */
internal fun goalFromJson(obj: JSONObject): WheelGoal = WheelGoal(
    dimension = runCatching { WheelDimension.valueOf(obj.optString("dimension")) }
        .getOrDefault(WheelDimension.GROWTH),
    targetScore = obj.optInt("target_score", 7),
    targetDate = obj.optNullableString("target_date")?.let(LocalDate::parse)
)

/**
 * Both date and created_at are cut to 10 characters before parsing, so full timestamps are
 * accepted, and a missing mood_score reads as 5.
 */
internal fun journalFromJson(obj: JSONObject): JournalEntry = JournalEntry(
    id = obj.optString("id", UUID.randomUUID().toString()),
    date = obj.optNullableString("date")?.substring(0, 10)?.let(LocalDate::parse) ?: LocalDate.now(),
    moodScore = obj.optInt("mood_score", 5),
    text = obj.optString("text", ""),
    tags = obj.optJSONArray("tags").stringList(),
    createdAt = obj.optNullableString("created_at")?.substring(0, 10)?.let(LocalDate::parse) ?: LocalDate.now()
)

/**
 * Keeps only the object elements, in order, and a null array gives an empty list.
 */
internal fun JSONArray?.toJsonObjects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }
