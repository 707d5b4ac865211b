/*
 * Runs MessageService under Robolectric against the test server and watches what it posts through
 * the shadow NotificationManager. waitUntil polls a condition for up to 15 real seconds. Each
 * round moves the main looper 50 ms of virtual time and sleeps 20 ms so that background network
 * work can finish. One account comments on the other's post while the other account's token is
 * active. The test then checks the first notice, checks that a later round posts only the newer
 * notice, and checks that clearing auth stops the service.
 */
package com.quanevan.lxlovo.top.notify

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.testApi
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessageServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(manager)

    /**
     * The body text of every posted notification, used by the asserts and by the timeout message.
     */
    private fun texts(): List<String> = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what; notifications: ${texts()}")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    @Test
    fun postsANewNoticeOnceAndStopsWhenLoggedOut() {
        // The app's prefs are shared, so alice's comments are made with her token, then bob's is put back.
        val api = testApi(context, "alice")
        // Each token is read from the shared prefs right after its testApi call, so aliceComments
        // can swap them in and back.
        val aliceToken = api.prefs.authToken
        // A post by bob, so alice's comments are notices for him.
        val post = runBlocking { api.posts().items.first { it.author.username == "bob" } }
        testApi(context, "bob")
        val bobToken = api.prefs.authToken
        fun aliceComments(text: String) {
            api.prefs.authToken = aliceToken
            runBlocking { api.createComment(post.id, text) }
            api.prefs.authToken = bobToken
        }

        aliceComments("后台提醒测试一")
        // startCommand(0, 1) passes no flags and start id 1.
        val service = Robolectric.buildService(MessageService::class.java).create().startCommand(0, 1).get()
        waitUntil("the first notice") { texts().any { "后台提醒测试一" in it } }

        // The user dismisses it; the next round brings only the newer notice.
        manager.cancelAll()
        aliceComments("后台提醒测试二")
        // Moving the main looper 61 seconds of virtual time ahead lets the service run its next
        // round.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitUntil("the second notice") { notifications.size() > 0 }
        // Exactly one notification: the first notice, already shown and then cancelled, is not
        // posted again.
        assertEquals(1, notifications.size())
        assertTrue(texts().single().contains("后台提醒测试二"))

        api.prefs.clearAuth()
        // With no token left, the next round ends with the service stopping itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
