/*
 * Tests the notifications list, what tapping a notification does, and the notification settings
 * screen. Most tests register a new account, then have admin send it messages or a mention through
 * the same client. They log back in as the new account before launching, so the screen sees only
 * that account's notices. clickRulesContentThenPostThenThread skips the UI and calls
 * NotificationItemClickAction directly, with recording callbacks and a state holder. The settings
 * test checks three places: the saved user from the API, the reminder flags in AppPrefs, and the
 * alarm in Robolectric's shadow AlarmManager.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.app.AlarmManager
import android.app.Application
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.NotificationItem
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so a whole page of notifications is composed at once. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp")
class NotificationsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    /** A new account, so no other test's notices or flags get in the way; the client is left logged in as it. */
    private fun freshUser(api: ApiClient): User = runBlocking {
        // nanoTime modulo 100000000 keeps the name short and unlikely to repeat between runs.
        val name = "n" + System.nanoTime() % 100_000_000
        api.register(name, "$name@example.com", "secret123", "secret123").user
    }

    /**
     * The default password follows the name-plus-12345 pattern used for seeded accounts such as
     * admin.
     */
    private fun ApiClient.loginAs(name: String, password: String = "${name}12345") = runBlocking { login(name, password) }

    @Test
    fun notificationsListAndPageAndMarkAllReadReportsTheNewCount() {
        val api = testApi(context)
        val me = freshUser(api)
        api.loginAs("admin")
        // Twenty-one messages are one more than a page of twenty, and %02d numbers them 消息A01
        // through 消息A21.
        runBlocking { (1..21).forEach { api.sendMessage(me.id, "消息A%02d".format(it)) } }
        api.loginAs(me.username, "secret123")
        var counted = 0
        val screen = launchScreen { NotificationsScreen(api, onBack = {}, onOpenPost = {}, onOpenThread = {}, onCountChanged = { counted++ }) }
        // The newest message is on the first page, while the oldest is not.
        screen.waitFor("admin：消息A21")
        // 20 a page: the oldest message and the welcome notice are on page 2.
        assertFalse(screen.has("消息A01") || screen.has("欢迎加入 lxlovo 论坛！"))
        screen.click("加载更多")
        screen.waitFor("欢迎加入 lxlovo 论坛！")
        // Notices loaded on the second page are still marked unread.
        assertTrue(screen.has("admin：消息A01") && screen.has("未读"))

        screen.click("全部已读")
        screen.waitUntil("read") { !screen.has("未读") }
        // onCountChanged fired once, for the mark-all-read.
        assertEquals(1, counted)
        // The server also reports no unread notices left.
        assertEquals(0, runBlocking { api.me() }.unreadNotifications)
    }

    @Test
    fun openingANotificationShowsItsContentOrOpensItsPostOrThread() {
        val api = testApi(context)
        val me = freshUser(api)
        val admin = api.loginAs("admin").user
        val postId = runBlocking {
            api.sendMessage(me.id, "你好")
            // The mention is a comment on the first post returned by posts(1), and that post's id
            // is kept to compare with what the screen opens.
            api.posts(1).items.first().id.also { api.createComment(it, "@${me.username} 来看看") }
        }
        api.loginAs(me.username, "secret123")
        val posts = mutableListOf<Int>()
        val threads = mutableListOf<Int>()
        val screen = launchScreen { NotificationsScreen(api, onBack = {}, onOpenPost = { posts += it }, onOpenThread = { threads += it }, onCountChanged = {}) }
        // Matches part of the mention line, which the screen shows inside a longer text.
        screen.waitFor("中提到了你")
        screen.click("中提到了你")
        screen.click("admin：你好")
        assertEquals(listOf(postId), posts)
        assertEquals(listOf(admin.id), threads)
        screen.click("欢迎加入 lxlovo 论坛！")
        // The welcome notice carries content, so tapping it opens a dialog in place.
        screen.waitFor("请先验证邮箱")
        screen.click("知道了")
        screen.waitUntil("dialog closed") { !screen.has("请先验证邮箱") }
        // The dialog opened in place: nothing more was navigated to.
        assertEquals(2, posts.size + threads.size)
    }

    @Test
    fun clickRulesContentThenPostThenThread() {
        val posts = mutableListOf<Int>()
        val threads = mutableListOf<Int>()
        // Holds the notification that the action selects for the dialog.
        val selected = mutableStateOf<NotificationItem?>(null)
        // Builds an item in which only postId, link and content vary, runs its click action at
        // once, and returns the item.
        fun open(postId: Int? = null, link: String = "", content: String = "") =
            NotificationItem(1, "x", content = content, message = "m", link = link, postId = postId, isRead = false, createdAt = null, actorName = null, actorAvatarUrl = "")
                .also { NotificationItemClickAction(it, { id -> posts += id }, { id -> threads += id }, selected)() }

        // Content wins over everything and opens the dialog in place.
        val withContent = open(postId = 5, link = "messages.php?with=7", content = "全文")
        assertEquals(withContent, selected.value)
        selected.value = null
        // Without content, postId wins over the thread link, so 5 goes to posts and nothing goes
        // to threads.
        open(postId = 5, link = "messages.php?with=7")
        // With no postId, the post id is read from a post.php?id= link.
        open(link = "post.php?id=42")
        // A messages.php?with= link opens the thread with that user id.
        open(link = "messages.php?with=7")
        // A user page link names neither a post nor a thread: nothing happens.
        open(link = "user.php?uid=3")
        assertEquals(listOf(5, 42), posts)
        assertEquals(listOf(7), threads)
        // Only the first item had content, and the test cleared the selection right after it.
        assertNull(selected.value)
    }

    @Test
    fun settingsSaveTheFlagsAndScheduleOrCancelTheReminder() {
        val api = testApi(context)
        val me = freshUser(api)
        val prefs = AppPrefs(context)
        val background = mutableListOf<Boolean>()
        val saved = mutableListOf<User>()
        val screen = launchScreen { NotificationSettingsScreen(api, prefs, currentUser = me, onBack = {}, onRequestPermission = { background += it }, onSaved = { saved += it }) }
        // The shadow AlarmManager exposes the alarms that the screen schedules.
        val alarms = shadowOf(screen.activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        screen.waitFor("评论通知")
        screen.toggle("评论通知")
        screen.toggle("邮件通知")
        // The background switch applies at once, before any save.
        screen.toggle("后台通知")
        // The background switch reported false at once, before any save was made.
        assertEquals(listOf(false), background)
        screen.toggle("签到提醒")
        screen.toggle("邮件提醒")
        // The dial sets whatever time its taps land on here; the test follows the time it shows.
        screen.click("提醒时间 08:00")
        screen.click("21 hours")
        screen.click("Select minutes")
        screen.click("45 minutes")
        screen.click("确定")
        screen.waitUntil("a new time") { screen.texts().any { it.startsWith("提醒时间 ") && it != "提醒时间 08:00" } }
        // Reads the displayed time back as [hour, minute] instead of assuming 21:45.
        val chosen = screen.texts().first { it.startsWith("提醒时间 ") }.removePrefix("提醒时间 ").split(":").map { it.toInt() }
        screen.click("保存")
        screen.waitUntil("saved") { saved.size == 1 && screen.has("消息设置已保存") }

        val back = runBlocking { api.me() }.user
        // Comment and email notifications were switched off, and the untouched mention flag stays
        // on.
        assertEquals(listOf(false, true, false), listOf(back.notifyComment, back.notifyMention, back.notifyEmail))
        // onSaved received the same user that the server now returns.
        assertEquals(back, saved.single())
        assertTrue(prefs.checkinReminderEnabled && prefs.checkinReminderEmail)
        // Exactly one alarm is scheduled, and it must fall on the chosen hour and minute.
        val at = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtMs }
        assertEquals(chosen, listOf(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)))
        // Stored as minutes since midnight, so 21:45 becomes 21 × 60 + 45 = 1305.
        assertEquals(chosen[0] * 60 + chosen[1], prefs.checkinReminderMinutes)

        // Save stays busy while its snackbar shows.
        screen.waitUntil("snackbar gone") { !screen.has("消息设置已保存") }
        // Turning the reminder off and saving again must leave no alarm scheduled.
        screen.toggle("签到提醒")
        screen.click("保存")
        screen.waitUntil("saved again") { saved.size == 2 }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(prefs.checkinReminderEnabled)
    }
}
