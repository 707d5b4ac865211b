/*
 * Polls the forum's notifications while the user is logged in and posts each new unread notice to
 * the system notification bar. start and stop are the only entry points and send plain start or
 * stop requests for the service. onStartCommand launches one polling loop on the service's
 * main-thread scope; that loop calls poll, which fetches a page, posts the new unread items
 * through post, and advances the lastNoticeId stored in AppPrefs. The loop ends through stopSelf
 * when the user logs out, or through onDestroy, which cancels the scope.
 */
package com.quanevan.lxlovo.top.notify

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.quanevan.lxlovo.top.R
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.NotificationItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 后台消息提醒：登录期间定时拉取通知，把比 lastNoticeId 新的未读通知发到系统通知栏
 */
class MessageService : Service() {

    companion object {
        private const val CHANNEL_ID = "messages"
        /** Polling interval; the first fetch runs at once. */
        private const val INTERVAL_MS = 60_000L

        fun start(context: Context) {
            context.startService(Intent(context, MessageService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, MessageService::class.java))
        }
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; onDestroy cancels the whole
     * scope, which stops the loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var loop: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A repeated start keeps the loop that is already running.
        if (loop?.isActive != true) {
            // isLoggedIn is read before each round, so a logout ends the loop after at most one
            // more interval.
            loop = scope.launch {
                val prefs = AppPrefs(this@MessageService)
                while (prefs.isLoggedIn) {
                    poll(prefs)
                    delay(INTERVAL_MS)
                }
                // Logged out: nothing to fetch any more.
                stopSelf()
            }
        }
        // START_STICKY asks the system to recreate the service if it kills it; the loop then
        // restarts here.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Posts each unread notice newer than the stored id, oldest first, then stores the newest id. */
    private suspend fun poll(prefs: AppPrefs) {
        val page = try {
            ApiClient(this).notifications()
        } catch (_: Exception) {
            // A failed fetch is retried on the next round.
            return
        }
        val lastId = prefs.lastNoticeId
        // With lastId 10 and unread ids 13 and 12 plus a read id 11, only 12 and then 13 are
        // posted.
        page.items.filter { !it.isRead && it.id > lastId }.sortedBy { it.id }.forEach { post(it) }
        // The newest id counts read items too, so a notice that was read elsewhere is never posted
        // later; an empty page returns without a change.
        val newest = page.items.maxOfOrNull { it.id } ?: return
        // The stored id only moves forward.
        if (newest > lastId) prefs.lastNoticeId = newest
    }

    /**
     * ensureBackgroundMessaging starts the service directly only when POST_NOTIFICATIONS is
     * granted or not required.
     */
    @SuppressLint("MissingPermission")
    private fun post(item: NotificationItem) {
        // Channels exist only from API 26; creating one again with the same id does not add a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(NotificationChannel(CHANNEL_ID, "消息通知", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // If there is no launch intent, open is null and tapping the notification only dismisses
        // it.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            // Request code 0 and FLAG_UPDATE_CURRENT make every notice share one PendingIntent;
            // FLAG_IMMUTABLE is required from API 31.
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        // If the message is blank, the content is used both as the short text and as the expanded
        // text.
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_lxlovo)
            .setContentTitle(item.title.ifBlank { "新通知" })
            .setContentText(item.message.ifBlank { item.content })
            .setStyle(NotificationCompat.BigTextStyle().bigText(item.message.ifBlank { item.content }))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The notice id as notification id: one entry per notice.
        NotificationManagerCompat.from(this).notify(item.id, notification)
    }
}
