/*
 * Handles the daily check-in reminder alarm. Depending on two saved switches, it posts a local
 * notification, sends a reminder mail through ApiClient on an IO coroutine, or does both, and then
 * asks CheckinReminderScheduler for the next alarm. Only the mail runs off the main thread, with
 * goAsync holding the broadcast open until it ends, while the notification and the rescheduling
 * finish before onReceive returns.
 */
package com.quanevan.lxlovo.top.work

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quanevan.lxlovo.top.R
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 签到提醒闹钟触发：按设置发本地通知和/或提醒邮件，再排下一天
 */
class CheckinReminderReceiver : BroadcastReceiver() {

    companion object {
        private const val CHANNEL_ID = "checkin_reminder"
        /**
         * A fixed id, so a newer reminder replaces one still unread instead of stacking beside it.
         */
        private const val NOTIFICATION_ID = 1001
    }

    override fun onReceive(context: Context, intent: Intent) {
        val prefs = AppPrefs(context)
        if (prefs.checkinReminderApp) notify(context)
        if (prefs.checkinReminderEmail) {
            // goAsync keeps the receiver alive until the request is done.
            val pending = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    ApiClient(context).sendCheckinReminderEmail()
                } catch (_: Exception) {
                    // A failed mail is not retried; the local notification still stands.
                } finally {
                    pending.finish()
                }
            }
        }
        // This runs whatever the two switches say, because schedule itself cancels the alarm when
        // the reminder is turned off.
        CheckinReminderScheduler.schedule(context)
    }

    @SuppressLint("MissingPermission")
    private fun notify(context: Context) {
        // Channels exist only from API 26, and creating the same channel id again does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "签到提醒", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // This is null when the package has no launch activity, and the notification then opens
        // nothing on tap.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across all
            // reminders.
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_lxlovo)
            .setContentTitle("签到提醒")
            .setContentText("今天还没有签到，快来领取签到奖励吧！")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
