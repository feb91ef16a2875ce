/*
 * Shared constants and helpers for the reminder path. The scheduler stores a habit's id, title,
 * dimension emoji and weekdays under these extra keys, and the receiver reads them back to build a
 * notification.
 */
package com.obrilin.app.notifications

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import java.time.DayOfWeek

/**
 * Both channel creation and the notification builder use this channel id, so the two must match or
 * posted notifications have no valid channel.
 */
internal const val CHANNEL_ID = "stonehabit_reminders"

internal const val EXTRA_HABIT_ID = "habit_id"

internal const val EXTRA_TITLE = "title"

internal const val EXTRA_DIMENSION = "dimension"

internal const val EXTRA_DAYS = "days"

// Monday = 0 … Sunday = 6
internal fun DayOfWeek.toStoneIndex(): Int = value - 1

internal fun postNotification(context: Context, habitId: String, notification: Notification) {
    // Checks the permission again at post time, because it can be revoked after the alarm was
    // scheduled.
    if (!ReminderScheduler.canPostNotifications(context)) return
    runCatching {
        // The notification id is the habit id's hash, so a new reminder for the same habit
        // replaces its earlier one. runCatching swallows any exception from notify.
        NotificationManagerCompat.from(context).notify(habitId.hashCode(), notification)
    }
}
