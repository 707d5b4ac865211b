/*
 * Drives the user profile screen with one shared test client, recording every callback as text in
 * calls so a test can compare the whole sequence at its end. Each test registers fresh users
 * through registerPeopleUser, which leaves the client logged in as the newest one, so the viewer
 * passed to open matches the account making requests. The tests cover following and unfollowing
 * with the follower count, the profile's links, daily profile likes, and what the own profile and
 * a signed-out viewer may do.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.Screen
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UserProfileScreenTest {
    private val api = testApi(ApplicationProvider.getApplicationContext())
    private val calls = mutableListOf<String>()

    private fun open(screenUserId: Int, viewerId: Int?): Screen = launchScreen {
        UserProfileScreen(
            api, screenUserId, viewerId, {},
            onOpenPost = { calls += "post $it" }, onMessage = { calls += "message $it" }, onRequireAuth = { calls += "login" },
            onShowFollows = { id, type -> calls += "$type $id" }, onOpenUser = { calls += "user $it" },
        )
    }

    /**
     * Reads the number shown just before the 粉丝 label; for texts [..., "12", "粉丝", ...] it returns
     * 12, and it throws if the label is absent or the text before it is not a number.
     */
    private fun Screen.followers() = texts().let { it[it.indexOf("粉丝") - 1].toInt() }

    @Test
    fun profileLoadsAndFollowThenUnfollowMovesTheCountAndItsLinksOpen() {
        // The viewer is registered last, so it is the account the client acts as, and the follow
        // below is the viewer's.
        val viewer = registerPeopleUser(api, "viewer")
        val alice = runBlocking { api.search("alice") }.users.first { it.username == "alice" }
        val page = runBlocking { api.user(alice.id) }
        val post = page.posts.first { it.title == "大家平时用什么笔记软件？" }
        val comment = page.comments.first()
        val screen = open(alice.id, viewer.id)
        screen.waitFor("私信")
        // The count is read after loading, so the checks are relative to whatever followers the
        // profile already has.
        val before = screen.followers()

        // 关注 appears more than once (the following link tapped later is another), so the last node
        // is taken as the button.
        screen.clickLast("关注")
        screen.waitUntil("following") { screen.has("取关") && screen.followers() == before + 1 }
        assertTrue(runBlocking { api.user(alice.id) }.user.isFollowing)
        screen.clickLast("取关")
        // Both the shown count and the server's follow state must return to where they were before
        // the follow.
        screen.waitUntil("unfollowed") { screen.followers() == before && !runBlocking { api.user(alice.id) }.user.isFollowing }

        screen.click("私信")
        screen.click("粉丝")
        screen.click("关注")
        // scrollToKey brings an item into composition by its lazy-list key: posts are keyed by id,
        // comments by comment- plus the id.
        screen.scrollToKey(post.id)
        screen.click(post.title)
        screen.scrollToKey("comment-${comment.id}")
        // The reply row opens the comment's post, so it is recorded as post with the comment's
        // postId.
        screen.click("回复「${comment.postTitle}」")
        assertEquals(listOf("message ${alice.id}", "followers ${alice.id}", "following ${alice.id}", "post ${post.id}", "post ${comment.postId}"), calls)

        screen.click("更多操作")
        screen.click("举报用户")
        screen.waitFor("举报对象：alice")
    }

    @Test
    fun profileLikeShowsTheRemainingCountThenTheRefusalOnceNoneRemain() {
        val liked = registerPeopleUser(api, "liked")
        val liker = registerPeopleUser(api, "liker")
        var screen = open(liked.id, liker.id)
        screen.waitFor(liked.username)
        screen.click("点赞")
        // The first like of the day leaves 4, so a day holds five likes.
        screen.waitFor("点赞成功，今日还可点赞 4 次。")
        assertTrue(screen.has("已赞 · 1"))

        // The other four of the day's five likes go to the seed users 1 to 4; the fifth seed user is refused.
        runBlocking { (1..4).forEach { api.likeProfile(it) } }
        // The liker has now used 1 + 4 = 5 likes, so this sixth like is refused.
        screen = open(5, liker.id)
        screen.waitFor("troll")
        screen.click("点赞")
        screen.waitFor("今日点赞次数已用完，明天再来吧。")
    }

    @Test
    fun ownProfileAndSignedOutViewerAreGated() {
        val me = registerPeopleUser(api, "self")
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The bytes are written to a cache file and uploaded, so the profile has an avatar URL to
        // download.
        val avatar = runBlocking { api.uploadAvatar(Uri.fromFile(File(context.cacheDir, "a.png").apply { writeBytes(PNG_BYTES) })) }.avatarUrl
        var screen = open(me.id, me.id)
        // A new account's own profile shows all five daily likes still available.
        screen.waitFor("今日可再点赞 5 次")
        // The avatar opens its preview, whose download goes to the system DownloadManager.
        screen.click(screen.nodes().first { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(me.username) == true })
        screen.waitFor("图片预览")
        screen.click("下载")
        assertEquals("头像下载已开始", ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        // The latest DownloadManager request must point at the uploaded avatar's URL.
        assertEquals(avatar, shadowOf(downloads.getRequest(downloads.requestCount - 1L)).uri.toString())
        screen.click("关闭")
        screen.waitUntil("the preview to close") { !screen.has("图片预览") }
        assertTrue(screen.has("不能给自己点赞"))
        screen.clickLast("关注")
        screen.waitFor("不能关注自己。")

        // The stored login is cleared before the profile is opened with a null viewer.
        api.prefs.clearAuth()
        screen = open(me.id, null)
        screen.waitFor("登录后可点赞")
        screen.click("私信")
        screen.clickLast("关注")
        screen.click("登录后可点赞")
        // Message, follow and like each ask for login instead of acting, three calls in all; the
        // earlier steps of this test recorded nothing.
        assertEquals(listOf("login", "login", "login"), calls)
    }
}
