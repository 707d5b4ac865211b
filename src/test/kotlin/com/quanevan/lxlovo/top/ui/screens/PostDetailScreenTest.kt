/*
 * Each test creates its own post through newPost under a named author and opens PostDetailScreen
 * through open with a client for some user. Every navigation callback appends a tagged string to a
 * log list. The tests then assert on the screen's texts, on that log in click order, and on the
 * post as re-read from the API. The single prefs instance is shared with the open screen, so
 * changing copyShareTitle mid-test changes what a share sends.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.BuildConfig
import com.quanevan.lxlovo.top.Screen
import com.quanevan.lxlovo.top.UpdateBrowserActivity
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tall screen, so the comments under the post are laid out without scrolling. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PostDetailScreenTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The same AppPrefs is handed to every screen, so a test can flip a setting while the screen
     * stays open.
     */
    private val prefs = AppPrefs(context)

    /** A fresh post by [author] in 资源分享, so no other test's counts matter. */
    private fun newPost(author: String, title: String, moreHtml: String = ""): Int = runBlocking {
        // testApi with a name gives a client acting as that user; the board id is looked up by its
        // name rather than assumed.
        val api = testApi(context, author)
        val board = api.boards().first { it.name == "资源分享" }.id
        // Returns the new post's id; the body goes in both as plain text and as HTML, with
        // moreHtml appended after the bold title.
        api.createPost(title, board, "正文 $title", "<p>正文 <b>$title</b></p>$moreHtml")
    }

    /** Waits until [text] has left the input bar (it empties once the comment is sent) and shows in the thread. */
    private fun Screen.waitForSent(text: String) = waitUntil("\"$text\" sent") {
        // An input node whose EditableText still equals text means nothing was sent yet, and
        // has(text) alone would also match the input itself.
        nodes().none { it.config.getOrNull(SemanticsProperties.EditableText)?.text == text } && has(text)
    }

    private fun me(api: ApiClient): User = runBlocking { api.me().user }

    /**
     * The default log is a throwaway list for tests that only need the screen; tags like "user 5"
     * or "edit 12" let a test assert the exact order of calls.
     */
    private fun open(api: ApiClient, id: Int, user: User?, log: MutableList<String> = mutableListOf()) = launchScreen {
        PostDetailScreen(
            api, prefs, id, user, onBack = { log += "back" }, onRequireAuth = { log += "auth" }, onOpenUser = { log += "user $it" },
            onOpenPost = { log += "post $it" }, onEdit = { log += "edit $it" }, onChanged = { log += "changed" },
        )
    }

    @Test
    fun loadsThePostWithItsBodyAndRelatedPostsLikesFavouritesSharesAndCopiesItsLink() {
        // Created first in the same board, so it shows among the related posts under the second
        // post.
        val sibling = newPost("bob", "同板块的另一帖")
        val id = newPost("alice", "详情加载", "<p><a href=\"/rules\">论坛规则</a></p><img src=\"assets/pic.png\" alt=\"配图\">")
        val api = testApi(context, "bob")
        val log = mutableListOf<String>()
        val screen = open(api, id, me(api), log)
        screen.waitFor("正文 详情加载")
        assertTrue(screen.has("详情加载") && screen.has("alice") && screen.has("资源分享"))
        screen.click("同板块的另一帖")
        screen.click("alice")
        // Exactly two entries in click order; the author's id comes from the API because newPost
        // returns only the post id.
        assertEquals(listOf("post $sibling", "user ${runBlocking { api.post(id).author.id }}"), log)
        // A link in the body opens its absolute address; an image in it opens the preview.
        val linkText = screen.nodes().first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { "论坛规则" in it.text } }
        // The link is a clickable child of the text node found above, and exactly one child must
        // carry an OnClick action.
        screen.click(linkText.children.single { it.config.getOrNull(SemanticsActions.OnClick) != null })
        val opened = shadowOf(screen.activity).nextStartedActivity
        // The relative href /rules is resolved against SITE_URL; the address may come as the
        // in-app browser's extra or as the intent's data.
        assertEquals("${BuildConfig.SITE_URL}rules", opened.getStringExtra(UpdateBrowserActivity.EXTRA_URL) ?: opened.dataString)
        screen.click("配图")
        screen.waitFor("图片预览")
        screen.click("关闭")
        screen.waitUntil("the preview to close") { !screen.has("图片预览") }
        // Both button labels carry their counts, going from 0 to 1. The server copy is then
        // checked for both flags.
        screen.click("点赞 0")
        screen.waitFor("已赞 1")
        screen.click("收藏 0")
        screen.waitFor("已收藏 1")
        val post = runBlocking { api.post(id) }
        assertTrue(post.liked && post.favorited)
        // A share carries the title only while the setting is on; the copied link never does.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val link = "${BuildConfig.SITE_URL}post.php?id=$id"
        for (withTitle in listOf(true, false)) {
            // Changed on the shared prefs while the screen is open, so each pass of the loop tests
            // one setting on the same screen.
            prefs.copyShareTitle = withTitle
            screen.click("更多")
            screen.click("复制链接")
            assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
            screen.click("更多")
            screen.clickLast("分享")
            // The share goes out as a chooser wrapping the real intent under EXTRA_INTENT. With
            // the title on, its text is the title, a newline, then the link, e.g. 详情加载 then
            // SITE_URL + post.php?id=N.
            val shared = shadowOf(screen.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(if (withTitle) "详情加载\n$link" else link, shared.getStringExtra(Intent.EXTRA_TEXT))
        }
    }

    @Test
    fun writesACommentAndAReplyThatLandsUnderItsParent() {
        val id = newPost("alice", "评论回复")
        val api = testApi(context, "bob")
        val screen = open(api, id, me(api))
        // A brand new post has no comments, so the thread starts empty before the first one is
        // typed.
        screen.waitFor("还没有评论")
        screen.type("写下你的评论…", "第一条评论")
        screen.click("发送")
        screen.waitForSent("第一条评论")
        // Replying to the only comment addresses its author, bob, and switches the input hint to
        // the reply hint typed into next.
        screen.click("回复")
        screen.waitFor("回复 @bob")
        screen.type("写下你的回复…", "楼中回复")
        screen.click("发送")
        screen.waitForSent("楼中回复")
        // The comment's like button is labelled 赞, unlike the post's 点赞. The server check confirms
        // the like landed on the comment.
        screen.click("赞 0")
        screen.waitFor("已赞 1")
        val comments = runBlocking { api.post(id).commentList }
        assertEquals(listOf("第一条评论"), comments.map { it.content })
        // The reply must sit in the parent's replies, not as a second top-level comment.
        assertEquals(listOf("楼中回复"), comments[0].replies.map { it.content })
        assertTrue(comments[0].liked && comments[0].likes == 1)
    }

    @Test
    fun rewardsThePostWithAChosenAmount() {
        val id = newPost("alice", "打赏帖子")
        val api = testApi(context, "bob")
        val screen = open(api, id, me(api))
        screen.waitFor("打赏 0")
        // Opens the picker, chooses 50 and confirms; the button label and the server's rewardTotal
        // both move from 0 to 50.
        screen.click("打赏 0")
        screen.click("50")
        screen.click("打赏 50 金币")
        screen.waitFor("打赏成功，消耗 50 金币")
        assertTrue(screen.has("打赏 50"))
        assertEquals(50, runBlocking { api.post(id).rewardTotal })
    }

    @Test
    fun reportsReachThePostItsAuthorAndACommentAndTheCommentCountJumpsToTheComments() {
        val id = newPost("alice", "评论很多")
        // Thirty comments by bob, so the thread starts at 第 1 条 and the count button reads 评论 30.
        runBlocking { testApi(context, "bob").let { bob -> (1..30).forEach { bob.createComment(id, "第 $it 条") } } }
        val api = testApi(context, "mod")
        val screen = open(api, id, me(api))
        screen.waitFor("第 1 条")
        // Post and user reports both open from the menu, name their target (the title or the
        // author) and are cancelled before the next one.
        for ((item, target) in listOf("举报帖子" to "评论很多", "举报用户" to "alice")) {
            screen.click("更多")
            screen.click(item)
            screen.waitFor("举报对象：$target")
            screen.click("取消")
            screen.waitUntil("the dialog to close") { !screen.has("举报对象") }
        }
        // The plain 举报 button belongs to the first comment, so its target reads as author and
        // text.
        screen.click("举报")
        screen.waitFor("举报对象：bob：第 1 条")
        screen.type("举报原因", "评论里是广告")
        screen.click("提交举报")
        screen.waitFor("举报已受理。")
        screen.click("完成")

        // Comment 30 is not on screen until the comment count is clicked, which jumps to the
        // comments.
        assertFalse(screen.has("第 30 条"))
        screen.click("评论 30")
        screen.waitFor("第 30 条")
    }

    @Test
    fun deletesTheOwnPostOnlyAfterConfirmingAndOffersEdit() {
        val id = newPost("alice", "删除自己的帖子")
        val api = testApi(context, "alice")
        val log = mutableListOf<String>()
        val screen = open(api, id, me(api), log)
        screen.waitFor("删除自己的帖子")
        // As the author, 编辑 only reports the post id to onEdit and does not open anything itself.
        screen.click("编辑")
        assertEquals(listOf("edit $id"), log)
        screen.click("更多")
        screen.click("删除")
        screen.waitFor("确定删除")
        // The post still exists after the confirm dialog opens; deletion waits for 确定删除.
        assertTrue(runBlocking { runCatching { api.post(id) }.isSuccess })
        screen.click("确定删除")
        // onChanged marks the finished deletion; only after it is reading the post expected to
        // fail.
        screen.waitUntil("onChanged") { "changed" in log }
        assertTrue(runBlocking { runCatching { api.post(id) }.isFailure })
    }

    @Test
    fun aLoggedOutLikeAsksForLoginAndSendsNothing() {
        val id = newPost("alice", "未登录点赞")
        val log = mutableListOf<String>()
        // A client with no login and a null user: the like only calls onRequireAuth, and the
        // server's count stays 0.
        val screen = open(testApi(context), id, null, log)
        screen.waitFor("点赞 0")
        screen.click("点赞 0")
        assertEquals(listOf("auth"), log)
        assertEquals(0, runBlocking { testApi(context).post(id).likes })
    }

    @Test
    fun moderatorFeaturesThePostAndPinsAndDeletesAComment() {
        val id = newPost("alice", "版主管理评论")
        runBlocking { testApi(context, "bob").createComment(id, "需要处理的评论") }
        // Logged in as admin, the screen offers featuring in the menu and pinning and deleting on
        // each comment.
        val api = testApi(context, "admin")
        val screen = open(api, id, me(api))
        screen.waitFor("设为置顶")
        screen.click("更多")
        screen.click("设为精华")
        screen.waitFor("已设为精华")
        assertTrue(runBlocking { api.post(id).isFeatured })
        screen.click("设为置顶")
        screen.waitFor("评论已置顶")
        assertTrue(screen.has("取消置顶"))
        screen.click("删除评论")
        screen.waitFor("评论已删除")
        assertTrue(runBlocking { api.post(id).commentList.isEmpty() })
    }

    @Test
    fun aPostNotThereYetShowsTheErrorUntilARetryFindsIt() {
        // The id right after a new post does not exist yet, so the screen opens on its error with
        // a 重试 button.
        val next = newPost("alice", "重试之前") + 1
        val api = testApi(context, "bob")
        val screen = open(api, next, me(api))
        screen.waitFor("重试")
        // The next post must take exactly that id, which this checks before retrying loads it.
        assertEquals(next, newPost("alice", "重试之后"))
        screen.click("重试")
        screen.waitFor("正文 重试之后")
    }
}
