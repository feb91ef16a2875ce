/*
 * Sets up the notification channel and registers one inexact daily alarm per active habit with a
 * valid reminder time. Each alarm targets ReminderReceiver through a broadcast PendingIntent keyed
 * by the habit id's hash. cancel rebuilds a matching intent to remove that alarm. scheduleAll
 * cancels first and then schedules, so calling it after any state change leaves exactly the
 * current set of alarms. Weekday selection travels in the extras and is enforced by the receiver,
 * not here.
 */
package com.obrilin.app.notifications

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.Habit
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

object ReminderScheduler {
    /**
     * Safe to call repeatedly: creating a channel with an existing id updates its name and
     * description instead of adding another channel.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "ObriLin Erinnerungen",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = "Habit-Reminder für deine geplanten ObriLin."
        }
        manager.createNotificationChannel(channel)
    }

    fun canPostNotifications(context: Context): Boolean {
        // Before Android 13 there is no runtime notification permission, so posting counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun scheduleAll(context: Context, state: AppState) {
        ensureChannel(context)
        // Cancels alarms for every habit, including inactive ones, before rescheduling, so
        // deactivated habits or habits with cleared times stop firing.
        state.habits.forEach { cancel(context, it.id) }
        state.activeHabits
            .filter { !it.reminderTime.isNullOrBlank() }
            .forEach { schedule(context, it) }
    }

    fun schedule(context: Context, habit: Habit) {
        // Expects ISO time text such as "07:30". An unparseable or null value returns silently
        // with no alarm set.
        val time = habit.reminderTime?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = pendingIntent(context, habit)
        val triggerAt = nextTriggerMillis(time)

        // Repeats every day at roughly the same time. Delivery may drift because the alarm is
        // inexact, and it wakes the device.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            AlarmManager.INTERVAL_DAY,
            pendingIntent
        )
    }

    fun cancel(context: Context, habitId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Only the habit id is set here. PendingIntent matching ignores extras and relies on the
        // component plus the request code, so this still finds the intent built in pendingIntent.
        val intent = Intent(context, ReminderReceiver::class.java).putExtra(EXTRA_HABIT_ID, habitId)
        // FLAG_NO_CREATE returns null when no matching intent exists, so cancelling an unscheduled
        // habit does nothing.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            habitId.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) alarmManager.cancel(pendingIntent)
    }

    private fun pendingIntent(context: Context, habit: Habit): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java)
            .putExtra(EXTRA_HABIT_ID, habit.id)
            .putExtra(EXTRA_TITLE, habit.title)
            .putExtra(EXTRA_DIMENSION, habit.dimension.emoji)
            .putIntegerArrayListExtra(EXTRA_DAYS, ArrayList(habit.reminderDays))

        // FLAG_UPDATE_CURRENT overwrites the stored extras, so edits to title, emoji or days reach
        // the next delivery.
        return PendingIntent.getBroadcast(
            context,
            habit.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun nextTriggerMillis(time: LocalTime): Long {
        val zone = ZoneId.systemDefault()
        val now = LocalDateTime.now()
        val todayTrigger = LocalDateTime.of(LocalDate.now(), time)
        // Chooses today if the time is still ahead, otherwise tomorrow. At 08:00 with a time of
        // 07:30, the first trigger is tomorrow at 07:30. An exactly equal time also moves to
        // tomorrow because isAfter is false.
        val nextTrigger = if (todayTrigger.isAfter(now)) todayTrigger else todayTrigger.plusDays(1)
        // Converts the local time to epoch millis in the device's current zone, the form
        // RTC_WAKEUP expects.
        return nextTrigger.atZone(zone).toInstant().toEpochMilli()
    }
}
