package com.quanevan.lxlovo.top.work

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.quanevan.lxlovo.top.data.AppPrefs
import java.util.Calendar

/**
 * 每日签到提醒：在 checkinReminderMinutes 设一个闹钟，触发后由 CheckinReminderReceiver 提醒并排下一天
 */
object CheckinReminderScheduler {

    /**
     * Called on every start, so it reads the switch itself: when the reminder is off, any alarm
     * left over is cancelled.
     */
    fun schedule(context: Context) {
        val prefs = AppPrefs(context)
        if (!prefs.checkinReminderEnabled) {
            cancel(context)
            return
        }
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarm.set(AlarmManager.RTC_WAKEUP, nextTrigger(prefs.checkinReminderMinutes), pendingIntent(context))
    }

    fun cancel(context: Context) {
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pendingIntent(context))
    }

    /** Today at the given minutes after local midnight if that is still ahead, else tomorrow. */
    private fun nextTrigger(minutes: Int): Long {
        val now = Calendar.getInstance()
        val at = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, minutes / 60)
            set(Calendar.MINUTE, minutes % 60)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        if (!at.after(now)) at.add(Calendar.DAY_OF_YEAR, 1)
        return at.timeInMillis
    }

    /** The same intent each time, so a new schedule replaces the old alarm and cancel finds it. */
    private fun pendingIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0, Intent(context, CheckinReminderReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
}
