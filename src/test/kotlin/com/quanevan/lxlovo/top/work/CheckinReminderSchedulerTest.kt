package com.quanevan.lxlovo.top.work

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.TestServer
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.testApi
import java.time.Duration
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CheckinReminderSchedulerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val prefs = AppPrefs(context)

    @Test
    fun schedulesAtTheChosenTimeOnlyWhileEnabled() {
        CheckinReminderScheduler.schedule(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())

        prefs.checkinReminderEnabled = true
        prefs.checkinReminderMinutes = 21 * 60 + 45
        val before = System.currentTimeMillis()
        CheckinReminderScheduler.schedule(context)
        val at = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtMs }
        assertEquals(listOf(21, 45, 0), listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), at.get(Calendar.SECOND)))
        // The next occurrence: today if still ahead, else tomorrow.
        assertTrue(at.timeInMillis > before && at.timeInMillis <= before + Duration.ofHours(25).toMillis())

        CheckinReminderScheduler.cancel(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        CheckinReminderScheduler.schedule(context)
        prefs.checkinReminderEnabled = false
        CheckinReminderScheduler.schedule(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun firingPostsTheNotificationSendsTheMailAndSchedulesTheNextDay() {
        // mod has never checked in, so the stand-in mails the reminder whatever other tests did.
        testApi(context, "mod")
        prefs.checkinReminderEnabled = true
        prefs.checkinReminderApp = true
        prefs.checkinReminderEmail = true
        val mailsBefore = TestServer.server.mailsTo("mod").size
        CheckinReminderScheduler.schedule(context)

        alarms.fireAlarm(alarms.scheduledAlarms.single())
        val end = System.currentTimeMillis() + 15_000
        while (TestServer.server.mailsTo("mod").size == mailsBefore && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        assertTrue(TestServer.server.mailsTo("mod").drop(mailsBefore).single().contains("签到提醒"))
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals("签到提醒", posted.single().extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
