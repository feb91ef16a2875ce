/*
 * Holds the whole app state as one immutable value, with defaults from defaultHabits and
 * defaultAssessment.
 */
package com.obrilin.app.domain

data class AppState(
    val session: UserSession = UserSession(),
    val preferences: UserPreferences = UserPreferences(),
    val aiSettings: AiSettings = AiSettings(),
    val habits: List<Habit> = defaultHabits(),
    val habitLogs: List<HabitLog> = emptyList(),
    val assessments: List<WheelAssessment> = listOf(defaultAssessment()),
    val wheelGoals: List<WheelGoal> = emptyList(),
    val journalEntries: List<JournalEntry> = emptyList(),
    val pendingShares: List<PendingHabitShare> = emptyList(),
    val lastSyncMessage: String? = null,
    // The status line shown after an action; not persisted (lastSyncMessage is the stored sync status).
    val message: String? = null,
) {
    /**
     * These split habits by the archived flag and are recomputed on every access.
     */
    val activeHabits: List<Habit> get() = habits.filter { !it.archived }
    val archivedHabits: List<Habit> get() = habits.filter { it.archived }
    /**
     * Returns null only for an empty list. When two assessments share the latest date, the first
     * in list order wins.
     */
    val latestAssessment: WheelAssessment? get() = assessments.maxByOrNull { it.date }
}
