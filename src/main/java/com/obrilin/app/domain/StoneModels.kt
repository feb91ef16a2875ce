/*
 * Pure functions over an immutable app state: German guide texts for each wheel dimension, streak
 * and summary calculations, state changes that return a copied AppState with a user message,
 * statistics for wheel assessments and journal entries, and text exporters for sharing, iCalendar
 * and coach prompts. buildDashboardSummary feeds buildDailyExperience, which
 * completeNextExperienceStep uses to choose between applyHabitLog and upsertHabit. No mutable
 * state is shared, and each function returns new values instead of changing its input. Most
 * functions take an optional today that defaults to LocalDate.now(), so callers that pass one date
 * get results that agree on the day.
 */
package com.obrilin.app.domain

import java.time.LocalDate
import java.time.LocalTime

/**
 * The when is used as an expression over the enum and has no else branch, so adding a
 * WheelDimension entry fails to compile until it gets a guide here.
 */
fun guideForDimension(dimension: WheelDimension): WheelDimensionGuide = when (dimension) {
    WheelDimension.HEALTH -> WheelDimensionGuide(
        headline = "Körperliche Energie und Regeneration",
        whatItMeans = "Hier bewertest du Schlaf, Bewegung, Ernährung, Schmerzfreiheit, Grundenergie und wie gut dein Körper deinen Alltag trägt. Es geht nicht um Fitness-Perfektion, sondern um verlässliche Energie.",
        askYourself = listOf("Wie wachst du morgens auf?", "Welche eine Gewohnheit würde Energie sofort messbar verbessern?", "Was raubt dir körperlich am meisten Kraft?"),
        lowMeaning = "Niedrig heißt: dein Körper zahlt gerade Zinsen für zu wenig Erholung oder zu hohe Last.",
        highMeaning = "Hoch heißt: dein Körper ist eine stabile Basis, nicht nur ein Projekt.",
        smallSteps = listOf("2 Minuten gehen", "Ein Glas Wasser vor Kaffee", "Licht ans Gesicht nach dem Aufstehen"),
    )
    WheelDimension.CAREER -> WheelDimensionGuide(
        headline = "Arbeit, Richtung und tägliche Wirksamkeit",
        whatItMeans = "Hier geht es um Fokus, Sinn in der Arbeit, Fortschritt, Skill-Nutzung, Entscheidungsfreiheit und ob deine Tage auf ein klares Ziel einzahlen.",
        askYourself = listOf("Was bewegt beruflich wirklich etwas?", "Wo verbringst du Zeit ohne Hebel?", "Welche Aufgabe würdest du streichen, wenn du ehrlich bist?"),
        lowMeaning = "Niedrig heißt oft: viel Aktivität, aber zu wenig sichtbarer Fortschritt oder Kontrolle.",
        highMeaning = "Hoch heißt: Arbeit fühlt sich steuerbar, relevant und lernwirksam an.",
        smallSteps = listOf("Eine Priorität vor Messenger", "15 Minuten Deep Work", "Eine offene Entscheidung schließen"),
    )
    WheelDimension.WEALTH -> WheelDimensionGuide(
        headline = "Finanzielle Ruhe, Übersicht und Spielraum",
        whatItMeans = "Bewerte nicht nur Kontostand, sondern Klarheit: Einnahmen, Ausgaben, Rücklagen, Risiko, Schulden, Preisgefühl und ob Geld Druck oder Handlungsspielraum erzeugt.",
        askYourself = listOf("Welche Zahl vermeidest du gerade?", "Wo entsteht unnötiger Abfluss?", "Was würde finanzielle Ruhe diese Woche erhöhen?"),
        lowMeaning = "Niedrig heißt: Unklarheit oder Druck steuert mehr als ein System.",
        highMeaning = "Hoch heißt: du hast Übersicht, Reserven und entscheidest aktiver.",
        smallSteps = listOf("Eine Ausgabe prüfen", "5 Minuten Konto-Review", "Einen Preis/Plan aktualisieren"),
    )
    WheelDimension.RELATIONSHIPS -> WheelDimensionGuide(
        headline = "Nähe, Vertrauen und gute Reibung",
        whatItMeans = "Hier bewertest du Partnerschaft, Familie, Freundschaften, Teambeziehungen und ob wichtige Gespräche stattfinden statt liegenzubleiben.",
        askYourself = listOf("Wer braucht gerade echte Aufmerksamkeit?", "Welches Gespräch schiebst du?", "Wo fühlst du dich verbunden statt nur verfügbar?"),
        lowMeaning = "Niedrig heißt: Kontakte existieren, aber Verbindung oder Klärung fehlt.",
        highMeaning = "Hoch heißt: Beziehungen geben Energie, Wahrheit und Rückhalt.",
        smallSteps = listOf("Eine ehrliche Nachricht", "10 Minuten ohne Handy zuhören", "Ein offenes Thema benennen"),
    )
    WheelDimension.GROWTH -> WheelDimensionGuide(
        headline = "Lernen, Reflexion und persönliche Entwicklung",
        whatItMeans = "Bewerte, ob du bewusst besser wirst: lesen, üben, Feedback aufnehmen, neue Muster testen und aus Fehlern lernen.",
        askYourself = listOf("Was lernst du gerade absichtlich?", "Welche Wiederholung würde dich besser machen?", "Welches Feedback ignorierst du?"),
        lowMeaning = "Niedrig heißt: Alltag läuft, aber du wiederholst alte Schleifen.",
        highMeaning = "Hoch heißt: Lernen ist eingebaut, nicht nur vorgenommen.",
        smallSteps = listOf("Eine Seite lesen", "Eine Notiz auswerten", "Eine Sache bewusst üben"),
    )
    WheelDimension.FUN -> WheelDimensionGuide(
        headline = "Freude, Leichtigkeit und echte Erholung",
        whatItMeans = "Hier zählt nicht Ablenkung, sondern lebendige Freude: Spiel, Humor, Neugier, Kreativität, schöne Aktivitäten und Momente ohne Optimierungsdruck.",
        askYourself = listOf("Was macht dich leicht?", "Wann hast du zuletzt ohne Zweck etwas gemacht?", "Welche kleine Freude ist heute realistisch?"),
        lowMeaning = "Niedrig heißt: du funktionierst, aber Lebendigkeit fehlt.",
        highMeaning = "Hoch heißt: dein System hat Sauerstoff, nicht nur Output.",
        smallSteps = listOf("Ein Lieblingssong bewusst hören", "10 Minuten draußen ohne Ziel", "Etwas Kleines gestalten"),
    )
    WheelDimension.ENVIRONMENT -> WheelDimensionGuide(
        headline = "Räume, Ordnung und Reibungsarmut",
        whatItMeans = "Bewerte Wohnung, Arbeitsplatz, digitale Umgebung, Tools, Routinen und ob deine Umgebung gutes Verhalten leicht oder schwer macht.",
        askYourself = listOf("Was nervt dich jeden Tag im Raum?", "Welche Reibung kannst du entfernen?", "Was müsste sichtbar/unsichtbar werden?"),
        lowMeaning = "Niedrig heißt: deine Umgebung kostet Aufmerksamkeit.",
        highMeaning = "Hoch heißt: Räume und Tools arbeiten für dich mit.",
        smallSteps = listOf("Eine Fläche freiräumen", "Eine App aus dem Weg legen", "Habit-Auslöser sichtbar platzieren"),
    )
    WheelDimension.SPIRIT -> WheelDimensionGuide(
        headline = "Sinn, Werte und innere Ausrichtung",
        whatItMeans = "Hier bewertest du, ob dein Alltag zu deinen Werten passt, ob du Richtung spürst und ob Entscheidungen innerlich stimmig sind.",
        askYourself = listOf("Wofür lohnt sich die Mühe gerade?", "Welche Entscheidung fühlt sich nicht stimmig an?", "Was wäre ein kleiner Ausdruck deiner Werte heute?"),
        lowMeaning = "Niedrig heißt: du machst viel, aber die innere Richtung ist unscharf.",
        highMeaning = "Hoch heißt: Handlungen, Werte und Richtung liegen nah beieinander.",
        smallSteps = listOf("Eine Wert-Notiz schreiben", "2 Minuten Stille", "Eine Entscheidung an einem Wert prüfen"),
    )
}

/**
 * The score is clamped before matching, so 0 or negative values get the lowest text, and 9, 10 or
 * anything above gets the last text.
 */
fun scoreMeaning(score: Int): String = when (score.coerceIn(1, 10)) {
    in 1..3 -> "Akut niedrig: nicht kompensieren, sondern die Reibung kleiner machen."
    in 4..6 -> "Mittelbereich: stabil, aber ein klarer kleiner Hebel kann schnell Wirkung zeigen."
    in 7..8 -> "Gut: erhalten und nicht durch Überoptimierung kaputtplanen."
    else -> "Sehr stark: als Ressource nutzen, ohne diesen Bereich zu überfordern."
}

/**
 * These ids are fixed strings, while habits created later get ids from nextHabitId. Only the
 * evening habit sets timeOfDay; the other fields come from Habit's defaults.
 */
fun defaultHabits() = listOf(
    Habit(
        id = "h-health-walk",
        title = "10 Minuten gehen",
        dimension = WheelDimension.HEALTH,
        durationMinutes = 10,
    ),
    Habit(
        id = "h-growth-read",
        title = "Eine Seite lesen",
        dimension = WheelDimension.GROWTH,
        durationMinutes = 5,
    ),
    Habit(
        id = "h-spirit-evening",
        title = "Abend-Check-in",
        dimension = WheelDimension.SPIRIT,
        timeOfDay = "evening",
        durationMinutes = 3,
    ),
)

/**
 * All dimensions score 5 and the date is the day of the call. Callers use this when no assessment
 * exists, so a new user sees an average of 5.0 and not 0.
 */
fun defaultAssessment(): WheelAssessment {
    return WheelAssessment(
        id = "assessment-start",
        date = LocalDate.now(),
        scores = WheelDimension.entries.associateWith { 5 },
        aiAnalysis = "Starte mit kleinen Steinen: ein klarer Fokus pro Lebensbereich schlägt perfekte Planung.",
    )
}

/**
 * Only COMPLETED logs of this habit count, and collecting dates into a set makes several logs on
 * one day count once. Example: completions on the 1st, 2nd and 3rd with today the 4th and not done
 * move the cursor to the 3rd and give 3; on the 5th, with the 4th and 5th both open, the result is
 * 0.
 */
fun calculateCurrentStreak(logs: List<HabitLog>, habitId: String, today: LocalDate = LocalDate.now()): Int {
    val completed = logs
        .filter { it.habitId == habitId && it.status == HabitLogStatus.COMPLETED }
        .map { it.date }
        .toSet()
    var cursor = today
    // A streak ending yesterday still counts while today is not yet done.
    if (cursor !in completed && cursor.minusDays(1) in completed) cursor = cursor.minusDays(1)
    var streak = 0
    // Counts back one day at a time until the first date without a completion.
    while (cursor in completed) {
        streak += 1
        cursor = cursor.minusDays(1)
    }
    return streak
}

/**
 * Unlike the habit streak, there is no grace day here: with no entry today the streak is 0, even
 * if yesterday had one. Several entries on one day count once.
 */
fun calculateJournalStreak(entries: List<JournalEntry>, today: LocalDate = LocalDate.now()): Int {
    val days = entries.map { it.date }.toSet()
    var cursor = today
    var streak = 0
    while (cursor in days) {
        streak += 1
        cursor = cursor.minusDays(1)
    }
    return streak
}

fun buildDashboardSummary(state: AppState, today: LocalDate = LocalDate.now()): DashboardSummary {
    val habits = state.activeHabits
    // Only today's COMPLETED logs of habits in the active list count, so logs of habits that are
    // no longer active are ignored. Logs written through applyHabitLog are kept to one per habit
    // and day.
    val completedToday = state.habitLogs.count { it.date == today && it.status == HabitLogStatus.COMPLETED && habits.any { h -> h.id == it.habitId } }
    val assessment = state.latestAssessment ?: defaultAssessment()
    val average = assessment.scores.values.averageOrZero()
    // sortedBy is stable, so ties keep the map's order. With the default assessment all scores are
    // 5, so this picks the first three dimensions in the order they were inserted.
    val lowest = assessment.scores.entries.sortedBy { it.value }.take(3).map { it.key }
    // Reports the best current streak of any active habit, or 0 when there are none.
    val habitStreak = habits.maxOfOrNull { calculateCurrentStreak(state.habitLogs, it.id, today) } ?: 0
    // takeLast works on list position, not on date: these are the last 14 entries as stored,
    // whatever days they belong to.
    val moodAvg = state.journalEntries.takeLast(14).map { it.moodScore }.averageOrZero()
    val journalStreak = calculateJournalStreak(state.journalEntries, today)
    // Branches are checked in order, so a user without habits always gets the first message. The
    // else is reached only when the assessment has no scores.
    val coach = when {
        habits.isEmpty() -> "Lege heute einen winzigen Habit an. Nicht zehn. Einen."
        completedToday == habits.size && habits.isNotEmpty() -> "Alle heutigen Steine sitzen. Jetzt nicht überziehen – morgen wiederholen."
        lowest.isNotEmpty() -> "Kleinster Hebel heute: ${lowest.first().label}. Wähle dort eine 2-Minuten-Aktion."
        else -> "Halte den Loop leicht: bewerten, einchecken, abhaken."
    }
    return DashboardSummary(
        completedToday = completedToday,
        totalToday = habits.size,
        averageWheelScore = average,
        lowestDimensions = lowest,
        currentJournalStreak = journalStreak,
        currentHabitStreak = habitStreak,
        moodAverage = moodAvg,
        coachMessage = coach,
    )
}

fun buildDailyExperience(state: AppState, today: LocalDate = LocalDate.now()): DailyExperience {
    val dashboard = buildDashboardSummary(state, today)
    // GROWTH is used only when lowestDimensions is empty, which means the latest assessment has no
    // scores.
    val focusDim = dashboard.lowestDimensions.firstOrNull() ?: WheelDimension.GROWTH
    // An open habit in the focus dimension wins; otherwise any open habit is taken. SKIPPED and
    // FAILED still count as open, because only COMPLETED is excluded. Null means there are no
    // active habits or all of them are completed today.
    val primaryHabit = state.activeHabits.firstOrNull { it.dimension == focusDim && todayStatus(state, it.id, today) != HabitLogStatus.COMPLETED }
        ?: state.activeHabits.firstOrNull { todayStatus(state, it.id, today) != HabitLogStatus.COMPLETED }
    val journaledToday = state.journalEntries.any { it.date == today }
    // The focus step counts as done only if an assessment is dated today, not merely because one
    // exists.
    val checkedWheel = state.assessments.any { it.date == today }
    val steps = listOf(
        ExperienceStep(
            id = "focus",
            title = "Fokus wählen",
            subtitle = "Lebensrad kalibrieren oder schwächsten Bereich bewusst annehmen.",
            done = checkedWheel,
            actionLabel = if (checkedWheel) "Fokus sitzt" else "Rad öffnen",
        ),
        ExperienceStep(
            id = "stone",
            title = "Einen Stein setzen",
            subtitle = primaryHabit?.let { "${it.dimension.emoji} ${it.title} · ${it.durationMinutes ?: 2} Min" }
                ?: "Lege einen winzigen Habit für ${focusDim.label} an.",
            done = dashboard.completedToday > 0,
            actionLabel = if (primaryHabit == null) "+ Mini-Habit" else "Jetzt erledigt",
        ),
        ExperienceStep(
            id = "reflect",
            title = "Kurz reflektieren",
            subtitle = "Ein Satz reicht: Energie, Reibung, nächster kleiner Schritt.",
            done = journaledToday,
            actionLabel = if (journaledToday) "Reflektiert" else "Journal öffnen",
        ),
    )
    // Each of the three steps adds one, so progress below is 0, 1/3, 2/3 or 1; for example, two
    // done steps give about 0.667.
    val completedSteps = steps.count { it.done }
    val headline = when (completedSteps) {
        0 -> "Starte dein Tagesritual"
        1 -> "Momentum ist da"
        2 -> "Nur noch ein Stein"
        else -> "Ritual abgeschlossen"
    }
    val supporting = when (completedSteps) {
        0 -> "3 kleine Interaktionen statt Dashboard lesen."
        1 -> "Gut. Jetzt eine Handlung, nicht mehr Planung."
        2 -> "Schließ den Loop mit einem kurzen Check-in."
        else -> "Nicht überziehen. Morgen wieder leicht starten."
    }
    // A fully finished ritual takes precedence; otherwise habit progress such as "2/3
    // Habit-Steine" is shown once one habit is done.
    val momentumLabel = when {
        completedSteps == steps.size -> "Flow komplett"
        dashboard.completedToday > 0 -> "${dashboard.completedToday}/${dashboard.totalToday} Habit-Steine"
        else -> "Fokus: ${focusDim.label}"
    }
    return DailyExperience(
        headline = headline,
        supportingText = supporting,
        progress = completedSteps.toFloat() / steps.size.toFloat(),
        momentumLabel = momentumLabel,
        steps = steps,
        focusDimension = focusDim,
        primaryHabit = primaryHabit,
    )
}

/**
 * Returns the status of the first log for the habit on that day, or null when nothing is logged.
 */
fun todayStatus(state: AppState, habitId: String, today: LocalDate = LocalDate.now()): HabitLogStatus? =
    state.habitLogs.firstOrNull { it.habitId == habitId && it.date == today }?.status

/**
 * Performs one tap on the "stone" step: it completes the chosen open habit, or creates a 2-minute
 * habit in the focus dimension when none is open. Because the new habit is open, a second call
 * completes it.
 */
fun completeNextExperienceStep(state: AppState, today: LocalDate = LocalDate.now()): AppState {
    val experience = buildDailyExperience(state, today)
    val habit = experience.primaryHabit
    return if (habit != null) {
        applyHabitLog(state, habit.id, today, HabitLogStatus.COMPLETED)
    } else {
        upsertHabit(
            state,
            Habit(
                id = nextHabitId(state.habits),
                title = "2 Minuten ${experience.focusDimension.label}",
                dimension = experience.focusDimension,
                durationMinutes = 2,
            ),
        )
    }
}

fun quickJournalCheckIn(state: AppState, moodScore: Int, note: String, today: LocalDate = LocalDate.now()): AppState {
    // Today's ritual entry is replaced rather than duplicated.
    val existing = state.journalEntries.firstOrNull { it.date == today && it.text.startsWith("Tagesritual:") }
    // Mood is clamped to 1..10 and a blank note gets a default text. The "Tagesritual:" prefix is
    // what the lookup above matches, so changing that prefix stops later calls from finding the
    // entry. A replaced entry keeps its id and createdAt.
    val entry = JournalEntry(
        id = existing?.id ?: nextEntryId(state.journalEntries),
        date = today,
        moodScore = moodScore.coerceIn(1, 10),
        text = "Tagesritual: ${note.ifBlank { "kurzer Energie-Check" }}",
        tags = listOf("ritual", "quickcheck"),
        createdAt = existing?.createdAt ?: today,
    )
    return state.copy(
        journalEntries = state.journalEntries.filterNot { it.id == existing?.id } + entry,
        message = "Quick-Check-in gespeichert.",
    )
}

fun applyHabitLog(state: AppState, habitId: String, date: LocalDate, status: HabitLogStatus): AppState {
    // Any earlier log of this habit on this date is removed before the new one is appended, so a
    // day holds one status and the latest call wins. An unknown habitId still gets a log and the
    // generic title "Habit".
    val logs = state.habitLogs.filterNot { it.habitId == habitId && it.date == date } + HabitLog(habitId, date, status)
    val habit = state.habits.firstOrNull { it.id == habitId }
    val title = habit?.title ?: "Habit"
    val message = when (status) {
        HabitLogStatus.COMPLETED -> "$title erledigt. Ein kleiner Stein sitzt."
        HabitLogStatus.SKIPPED -> "$title bewusst übersprungen. Kein Drama, morgen wieder."
        HabitLogStatus.FAILED -> "$title als verfehlt markiert. Kleiner machen, nicht härter."
    }
    return state.copy(habitLogs = logs, message = message)
}

/**
 * Matching is by id. An existing habit is replaced in its position, and a new one is appended. The
 * message tells which case happened.
 */
fun upsertHabit(state: AppState, habit: Habit): AppState {
    val exists = state.habits.any { it.id == habit.id }
    val habits = if (exists) state.habits.map { if (it.id == habit.id) habit else it } else state.habits + habit
    return state.copy(habits = habits, message = "${habit.title}${if (exists) " aktualisiert" else " angelegt"}.")
}

/**
 * Only the archived flag changes; logs stay, so restoreHabit brings the habit back with its
 * history. An unknown id changes nothing but still produces a message.
 */
fun archiveHabit(state: AppState, habitId: String): AppState {
    val title = state.habits.firstOrNull { it.id == habitId }?.title ?: "Habit"
    val habits = state.habits.map { if (it.id == habitId) it.copy(archived = true) else it }
    return state.copy(habits = habits, message = "$title archiviert.")
}

fun restoreHabit(state: AppState, habitId: String): AppState {
    val title = state.habits.firstOrNull { it.id == habitId }?.title ?: "Habit"
    val habits = state.habits.map { if (it.id == habitId) it.copy(archived = false) else it }
    return state.copy(habits = habits, message = "$title wieder aktiv.")
}

/**
 * Removes the habit together with all its logs, so its streaks and counts are gone for good,
 * unlike archiving.
 */
fun deleteHabitLocal(state: AppState, habitId: String): AppState = state.copy(
    habits = state.habits.filterNot { it.id == habitId },
    habitLogs = state.habitLogs.filterNot { it.habitId == habitId },
    message = "Habit gelöscht.",
)

/**
 * Keeps at most one goal per dimension: an older goal for the same dimension is dropped and the
 * new one is appended.
 */
fun setWheelGoal(state: AppState, goal: WheelGoal): AppState =
    state.copy(
        wheelGoals = state.wheelGoals.filterNot { it.dimension == goal.dimension } + goal,
        message = "Ziel für ${goal.dimension.label} gesetzt.",
    )

fun deleteWheelGoal(state: AppState, dimension: WheelDimension): AppState =
    state.copy(wheelGoals = state.wheelGoals.filterNot { it.dimension == dimension }, message = "Ziel für ${dimension.label} gelöscht.")

fun wheelGoalProgress(state: AppState): List<Triple<WheelGoal, Int, Int>> {
    val latest = state.latestAssessment ?: defaultAssessment()
    return state.wheelGoals.map { goal ->
        val current = latest.scores[goal.dimension] ?: 0
        // Example: current 6 with target 8 gives 75. A target of 0 or below is divided as 1, and
        // the result is capped at 100, so current 6 then also gives 100. A missing score counts as
        // 0.
        val progress = ((current.toDouble() / goal.targetScore.coerceAtLeast(1)) * 100).toInt().coerceIn(0, 100)
        Triple(goal, current, progress)
    }
}

fun buildWheelStats(assessments: List<WheelAssessment>): WheelStats {
    // Uses only the ten newest assessments by date; on equal dates the input order is kept.
    val sorted = assessments.sortedByDescending { it.date }.take(10)
    if (sorted.isEmpty()) return WheelStats(
        measurements = 0,
        averageScores = emptyMap(),
        trendScores = emptyMap(),
        strongestDimensions = emptyList(),
        weakestDimensions = emptyList(),
        mostImprovedDimensions = emptyList(),
        insights = emptyList(),
    )
    // Zero and missing scores are left out of each dimension's average, and a dimension with no
    // positive score gets 0.0.
    val average = WheelDimension.entries.associateWith { dim ->
        sorted.map { it.scores[dim] ?: 0 }.filter { it > 0 }.averageOrZero().round1()
    }
    val latest = sorted.first().scores
    val previous = sorted.getOrNull(1)?.scores
    // The trend is the latest score minus the one before, per dimension; with a single assessment
    // it is an empty map, so no improvement or decline insight can appear.
    val trend = previous?.let { prev ->
        WheelDimension.entries.associateWith { dim -> (latest[dim] ?: 0) - (prev[dim] ?: 0) }
    } ?: emptyMap()
    // Ties keep enum order. weakest is reversed so that the lowest dimension comes first, which
    // the "Nächster Hebel" insight relies on.
    val sortedLatest = WheelDimension.entries.sortedByDescending { latest[it] ?: 0 }
    val strongest = sortedLatest.take(3)
    val weakest = sortedLatest.takeLast(3).reversed()
    // Only dimensions that rose are listed, with the largest gains first, up to three.
    val improved = trend.entries.sortedByDescending { it.value }.filter { it.value > 0 }.take(3).map { it.key }
    val latestAverage = latest.values.averageOrZero()
    // The gap is the spread of the latest scores: max 9 and min 3 give 6 and the strong imbalance
    // text, while 4 or 5 give the milder one.
    val gap = (latest.values.maxOrNull() ?: 0) - (latest.values.minOrNull() ?: 0)
    // Each step adds at most one line, so at most five lines are produced.
    val insights = buildList {
        add(
            when {
                latestAverage >= 8 -> "Sehr starke Balance."
                latestAverage >= 7 -> "Gute Balance – stabilisieren."
                latestAverage >= 5 -> "Solide Basis, aber ein Bereich braucht Fokus."
                else -> "Fokus nötig: ein sehr kleiner Schritt pro Tag."
            },
        )
        if (gap >= 6) add("Dein Lebensrad ist stark unausgeglichen.")
        else if (gap >= 4) add("Einige Bereiche ziehen deutlich auseinander.")
        weakest.firstOrNull()?.let { add("Nächster Hebel: ${it.label}.") }
        if (improved.isNotEmpty()) add("Fortschritt sichtbar in ${improved.joinToString { it.label }}.")
        if (trend.values.any { it < 0 }) add("Ein Bereich fällt ab – nicht ignorieren, kleiner machen.")
    }.take(5)
    return WheelStats(
        measurements = sorted.size,
        averageScores = average,
        trendScores = trend,
        strongestDimensions = strongest,
        weakestDimensions = weakest,
        mostImprovedDimensions = improved,
        insights = insights,
    )
}

fun filterJournal(entries: List<JournalEntry>, filter: JournalFilter): List<JournalEntry> {
    // The search is trimmed and lowercased and matched as a substring of the text or of any tag.
    // Each null bound means no limit, the bounds are inclusive, and the result is newest first.
    val search = filter.search.trim().lowercase()
    return entries.filter { entry ->
        (search.isBlank() || entry.text.lowercase().contains(search) || entry.tags.any { it.lowercase().contains(search) }) &&
            (filter.moodMin == null || entry.moodScore >= filter.moodMin) &&
            (filter.moodMax == null || entry.moodScore <= filter.moodMax) &&
            (filter.dateFrom == null || !entry.date.isBefore(filter.dateFrom)) &&
            (filter.dateTo == null || !entry.date.isAfter(filter.dateTo))
    }.sortedByDescending { it.date }
}

fun buildJournalStats(entries: List<JournalEntry>, days: Int = 30, today: LocalDate = LocalDate.now()): JournalStats {
    // The lower bound is inclusive, so 30 days span 31 dates counting today.
    val from = today.minusDays(days.toLong())
    val scoped = entries.filter { !it.date.isBefore(from) }.sortedBy { it.date }
    // Fields are passed by position here, so they must follow the constructor order of
    // JournalStats.
    if (scoped.isEmpty()) return JournalStats(0, 0.0, emptyList(), null, null, 0, 0, emptyMap(), listOf("Noch keine Einträge im Zeitraum."))
    val daily = scoped.groupBy { it.date }.mapValues { (_, list) -> list.map { e -> e.moodScore }.averageOrZero().round1() }
    val trend = daily.toList().sortedBy { it.first }
    // maxByOrNull and minByOrNull return the first match, and the list is sorted by date, so on
    // equal moods the earliest date wins.
    val bestDate = scoped.maxByOrNull { it.moodScore }?.date
    val worstDate = scoped.minByOrNull { it.moodScore }?.date
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so this steps back to Monday; a
    // Wednesday (3) goes back 2 days.
    val weekStart = today.minusDays(today.dayOfWeek.value.toLong() - 1)
    // Keys run from 0 for Monday to 6 for Sunday; the insight below adds 1 so the text shows 1 to
    // 7.
    val weekdayMood = scoped.groupBy { it.date.dayOfWeek.value - 1 }.mapValues { (_, list) -> list.map { e -> e.moodScore }.averageOrZero().round1() }
    val insights = buildList {
        weekdayMood.entries.maxByOrNull { it.value }?.let { add("Beste Stimmung meist an Wochentag ${it.key + 1}.") }
        // The streak uses all entries, not only those in the window.
        val streak = calculateJournalStreak(entries, today)
        if (streak >= 7) add("Starke Journal-Serie: $streak Tage.")
        else if (streak >= 3) add("Journal-Serie läuft: $streak Tage.")
        // The points are dates that have entries, not consecutive calendar days. The mean of the
        // first three of the last seven points is compared with the last three: 5, 5, 5, x, 7, 7,
        // 7 give 5.0 and 7.0, which is a rise larger than 0.5.
        if (trend.size >= 7) {
            val first = trend.takeLast(7).take(3).map { it.second }.let { if (it.isEmpty()) 0.0 else it.average() }
            val last = trend.takeLast(3).map { it.second }.let { if (it.isEmpty()) 0.0 else it.average() }
            when {
                last > first + 0.5 -> add("Stimmung steigt zuletzt.")
                last < first - 0.5 -> add("Stimmung fällt zuletzt – Belastung prüfen.")
            }
        }
    }
    return JournalStats(
        entryCount = scoped.size,
        averageMood = scoped.map { it.moodScore }.averageOrZero().round1(),
        dailyMoodTrend = trend,
        bestDate = bestDate,
        worstDate = worstDate,
        currentStreak = calculateJournalStreak(entries, today),
        thisWeekEntries = scoped.count { !it.date.isBefore(weekStart) },
        weekdayMood = weekdayMood,
        insights = insights,
    )
}

/**
 * A header line comes first, then the trimmed message and a blank line when one is given, then one
 * line per habit. A missing duration shows as 2 minutes.
 */
fun generateHabitShareText(habits: List<Habit>, message: String = ""): String = buildString {
    appendLine("ObriLin Empfehlung")
    if (message.isNotBlank()) {
        appendLine(message.trim())
        appendLine()
    }
    habits.forEach { habit ->
        appendLine("${habit.dimension.emoji} ${habit.title} · ${habit.durationMinutes ?: 2} Min · ${habit.dimension.label}")
    }
}

/**
 * Builds iCalendar text with one event per habit and matching day, each with a display alarm 15
 * minutes before. DTSTART has no zone, so calendars read it as floating local time. A missing
 * duration becomes 30 minutes here, not 2 as in the texts.
 */
fun generateHabitIcs(habits: List<Habit>, startDate: LocalDate = LocalDate.now().plusDays(1), durationWeeks: Int = 1): String = buildString {
    appendLine("BEGIN:VCALENDAR")
    appendLine("VERSION:2.0")
    appendLine("PRODID:-//ObriLin//Native Android//DE")
    habits.forEach { habit ->
        val days = habit.reminderDays.ifEmpty { (0..6).toList() }.toSet()
        // durationWeeks is clamped to 1..12, so 7 to 84 days are scanned from startDate.
        val totalDays = durationWeeks.coerceIn(1, 12) * 7
        repeat(totalDays) { offset ->
            val date = startDate.plusDays(offset.toLong())
            if ((date.dayOfWeek.value - 1) !in days) return@repeat
            if (habit.startDate != null && date.isBefore(habit.startDate)) return@repeat
            val ics = date.toString().replace("-", "")
            // "07:30" becomes "0730" and is padded to "073000", which is HHMMSS. A reminder time that is
            // no clock time, such as "evening", starts at 09:00 like a missing one.
            val time = (habit.reminderTime?.takeIf { runCatching { LocalTime.parse(it) }.isSuccess } ?: "09:00").replace(":", "").padEnd(6, '0').take(6)
            appendLine("BEGIN:VEVENT")
            // The UID combines the habit id and the date, so each habit has one event per day.
            appendLine("UID:${habit.id}-$ics@obrilin")
            appendLine("DTSTART:${ics}T$time")
            appendLine("DURATION:PT${habit.durationMinutes ?: 30}M")
            // Newlines in titles are replaced because each iCalendar property must stay on one
            // line.
            appendLine("SUMMARY:${habit.title.replace("\n", " ")}")
            appendLine("DESCRIPTION:ObriLin · ${habit.dimension.label}")
            appendLine("BEGIN:VALARM")
            appendLine("TRIGGER:-PT15M")
            appendLine("ACTION:DISPLAY")
            appendLine("DESCRIPTION:Reminder: ${habit.title.replace("\n", " ")}")
            appendLine("END:VALARM")
            appendLine("END:VEVENT")
        }
    }
    appendLine("END:VCALENDAR")
}

fun buildDailyCoachPrompt(state: AppState, today: LocalDate = LocalDate.now()): String {
    val dash = buildDashboardSummary(state, today)
    // The German prompt includes today's dashboard counts, the rounded wheel average, the focus
    // areas, all active habits and the three newest journal entries cut to 120 characters.
    return """
        Du bist AtomicCoach in ObriLin. Antworte auf Deutsch, konkret, maximal 6 kurze Zeilen.
        Heute erledigt: ${dash.completedToday}/${dash.totalToday}. Wheel Ø: ${dash.averageWheelScore.round1()}.
        Fokusbereiche: ${dash.lowestDimensions.joinToString { it.label }}.
        Aktive Habits: ${state.activeHabits.joinToString { "${it.title} (${it.dimension.label}, ${it.durationMinutes ?: 2} Min)" }}.
        Letzte Journals: ${state.journalEntries.sortedByDescending { it.date }.take(3).joinToString(" | ") { "${it.date}: Mood ${it.moodScore}/10 ${it.text.take(120)}" }}.
        Liefere: 1 heutiger Fokus, 1 kleiner Habit-Schritt, 1 Reflexionsfrage.
    """.trimIndent()
}

/**
 * A missing score is shown as 5, matching the default assessment. Blank notes are left out and the
 * rest are cut to 180 characters.
 */
fun buildWheelCoachPrompt(scores: Map<WheelDimension, Int>, notes: Map<WheelDimension, String>): String = """
    Analysiere ein Wheel of Life für ObriLin auf Deutsch. Maximal 7 Zeilen, keine Floskeln.
    Scores: ${WheelDimension.entries.joinToString { "${it.label}=${scores[it] ?: 5}" }}.
    Notizen: ${notes.filterValues { it.isNotBlank() }.entries.joinToString(" | ") { "${it.key.label}: ${it.value.take(180)}" }}.
    Liefere: Muster, Hebel, 2-Minuten-Habit, Warnung vor Überforderung.
""".trimIndent()

/**
 * The new entry's text is cut to 900 characters. From the history, only the date, mood and tags of
 * the five newest entries are sent.
 */
fun buildJournalCoachPrompt(entry: JournalEntry, recent: List<JournalEntry>): String = """
    Du bist ein präziser Journal-Coach. Deutsch, empathisch aber direkt, maximal 6 Zeilen.
    Neuer Eintrag: Mood ${entry.moodScore}/10, Tags ${entry.tags.joinToString()}, Text: ${entry.text.take(900)}
    Verlauf: ${recent.sortedByDescending { it.date }.take(5).joinToString(" | ") { "${it.date} ${it.moodScore}/10 ${it.tags.joinToString()}" }}
    Liefere: 2 Einsichten, 1 konkrete nächste Aktion, 3 passende Tags als #tag.
""".trimIndent()

/**
 * On a tie, the first minimum in the map's order is returned. Empty scores fall back to GROWTH,
 * the same default buildDailyExperience uses.
 */
fun weakestDimension(assessment: WheelAssessment): WheelDimension =
    assessment.scores.entries.minByOrNull { it.value }?.key ?: WheelDimension.GROWTH

/**
 * Each id combines the current epoch milliseconds with the list size plus one, for example
 * "h-<millis>-4" when three habits exist.
 */
fun nextHabitId(existing: List<Habit>): String = "h-${System.currentTimeMillis()}-${existing.size + 1}"
fun nextEntryId(existing: List<JournalEntry>): String = "j-${System.currentTimeMillis()}-${existing.size + 1}"
fun nextAssessmentId(existing: List<WheelAssessment>): String = "w-${System.currentTimeMillis()}-${existing.size + 1}"
fun nextShareId(existing: List<PendingHabitShare>): String = "s-${System.currentTimeMillis()}-${existing.size + 1}"

/**
 * Returns 0.0 for an empty input, so callers cannot tell "no data" apart from a real average of
 * zero.
 */
private fun Iterable<Int>.averageOrZero(): Double = if (any()) average() else 0.0
/**
 * Math.rint rounds exact halves to the even neighbour, so 0.25 gives 2.5, then 2, then 0.2, while
 * 0.35 and other values round to the nearest tenth.
 */
private fun Double.round1(): Double = Math.rint(this * 10.0) / 10.0
