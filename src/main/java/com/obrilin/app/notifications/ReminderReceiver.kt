/*
 * Receives each daily alarm broadcast for a habit and turns it into a notification that opens the
 * main activity. It first makes sure the channel exists, then reads the habit data from the intent
 * extras. It skips days that are not selected and skips when posting is not permitted. The post
 * itself goes through postNotification.
 */
package com.obrilin.app.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.obrilin.app.MainActivity
import com.obrilin.app.R
import java.time.LocalDate

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        ReminderScheduler.ensureChannel(context)

        // Missing extras fall back to empty strings, and a blank title becomes "StoneHabit", so
        // the text is never null.
        val habitId = intent.getStringExtra(EXTRA_HABIT_ID).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty().ifBlank { "StoneHabit" }
        val dimensionEmoji = intent.getStringExtra(EXTRA_DIMENSION).orEmpty()
        // A null or missing day list gives an empty set, which means every day.
        val days = intent.getIntegerArrayListExtra(EXTRA_DAYS)?.toSet().orEmpty()

        val today = LocalDate.now().dayOfWeek.toStoneIndex()
        // The alarm fires daily, so weekday filtering happens here. With days {0, 2, 4} (Mon, Wed,
        // Fri), a Tuesday gives index 1, which is not in the set, so nothing is posted.
        if (days.isNotEmpty() && today !in days) return
        if (!ReminderScheduler.canPostNotifications(context)) return

        val openIntent = Intent(context, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The habit id's hash as request code keeps each habit's tap intent separate.
        // FLAG_UPDATE_CURRENT refreshes an existing one instead of creating duplicates.
        val pendingIntent = PendingIntent.getActivity(
            context,
            habitId.hashCode(),
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("ObriLin Erinnerung")
            .setContentText("$dimensionEmoji $title — ein kleiner Stein reicht.")
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "$dimensionEmoji $title\nStarte mit zwei Minuten. Nicht perfekt, nur heute sichtbar machen."
                )
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        postNotification(context, habitId, notification)
    }
}
