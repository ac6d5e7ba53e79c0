/*
 * Turns a daily alarm into a notification. NotificationHelper.schedule sets a one-shot RTC_WAKEUP
 * alarm a day ahead that broadcasts to this receiver. onReceive then posts a notification that
 * opens MainActivity when tapped and cancels itself. From API 26 a channel must exist before
 * posting, so the receiver creates it on every call; older releases build without a channel.
 */
package com.soltetix.messenger

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import com.great.free.messages.R
import com.soltetix.messenger.main.MainActivity

/**
 * Posts a notification that new messages may be waiting, which opens MainActivity when tapped.
 */
class LocalNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists only updates it, so repeating this on each
        // alarm adds no second channel.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
            Notification.Builder(context, CHANNEL)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // From API 31 every PendingIntent must state its mutability; this one needs no extras
        // filled in, so it is immutable.
        val open = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        builder.setSmallIcon(R.drawable.ic_chat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_text))
            .setContentIntent(open)
            .setAutoCancel(true)
        // The fixed id 1 makes a later alarm replace the earlier notification instead of adding a
        // second one.
        manager.notify(1, builder.build())
    }

    object NotificationHelper {
        /** Sets the alarm a day ahead; the same PendingIntent replaces an earlier one. */
        fun schedule(context: Context) {
            // AlarmManager.set is inexact from API 19, so the notification may arrive somewhat
            // after a full day.
            val alarm = PendingIntent.getBroadcast(
                context, 0, Intent(context, LocalNotificationReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
                .set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_DAY, alarm)
        }
    }

    private companion object {
        const val CHANNEL = "messages"
    }
}
