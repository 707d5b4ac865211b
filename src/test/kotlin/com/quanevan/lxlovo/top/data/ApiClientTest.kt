/*
 * Exercises ApiClient and UpdateRepository against the local server reached through TestServer,
 * with clients built by testApi. The failure helper runs a suspend call and hands back the
 * ApiException it throws, and it fails the test if the call returns normally. The tests cover
 * several areas. They check how the stored auth token follows login, registration and a 401, and
 * how bad replies become ApiException. They also check post paging and filtering, nested replies,
 * like and favourite toggles, upload checks, and how the update check reads the release list.
 */
package com.quanevan.lxlovo.top.data

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.TestServer
import com.quanevan.lxlovo.top.testApi
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** ApiClient and UpdateRepository as the app calls them, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * The throw after fail never runs, because fail throws AssertionError and this catch does not
     * take it. It makes the try block end in Nothing, so the whole expression has the type
     * ApiException.
     */
    private fun <T> failure(block: suspend () -> T): ApiException = runBlocking {
        try { block(); fail("expected ApiException"); throw IllegalStateException() } catch (e: ApiException) { e }
    }

    @Test
    fun loginAndRegisterStoreTheTokenAndAFailureStoresNothing() = runBlocking {
        val api = testApi(context)
        // A wrong password must not be reported as 401, and it must leave no token in prefs.
        val wrong = failure { api.login("alice", "nope") }
        assertNotEquals(401, wrong.statusCode)
        assertNull(api.prefs.authToken)

        val auth = api.login("alice", "alice12345")
        assertEquals(auth.token, api.prefs.authToken)
        assertEquals("alice", api.me().user.username)

        api.prefs.clearAuth()
        // The nanoTime suffix, kept under a million, gives each run a fresh username, so register
        // is not asked for a name an earlier run may have taken.
        val name = "u${System.nanoTime() % 1_000_000}"
        val reg = api.register(name, "$name@example.com", "secret123", "secret123")
        assertEquals(reg.token, api.prefs.authToken)
        assertEquals(name, reg.user.username)
    }

    @Test
    fun unauthorizedClearsTheTokenAndLaterCallsGoWithoutIt() = runBlocking {
        val api = testApi(context)
        // A token the server rejects makes me fail with 401. The client then drops the stored
        // token, so the following posts call goes out without it and still succeeds.
        api.prefs.authToken = "not-a-token"
        assertEquals(401, failure { api.me() }.statusCode)
        assertNull(api.prefs.authToken)
        assertTrue(api.posts().items.isNotEmpty())
    }

    @Test
    fun nonJsonAndNotOkRepliesBecomeApiExceptions() {
        val api = testApi(context)
        val site = TestServer.server.baseUrl().toHttpUrl()
        // A page that is not an API reply gets the client's fixed message and keeps the HTTP
        // status, here 404.
        val notJson = failure { api.execute(Request.Builder().url(site.resolve("no-such-page")!!).build()) }
        assertEquals("接口返回异常。", notJson.message)
        assertEquals(404, notJson.statusCode)

        // No post has this id. The server's own refusal text must reach the caller, not a generic
        // message starting with 请求失败, and it must not come as 401.
        val refused = failure { api.post(999_999) }
        assertTrue(refused.message!!.isNotBlank())
        assertFalse(refused.message!!.startsWith("请求失败"))
        assertNotEquals(401, refused.statusCode)
    }

    @Test
    fun postsPageByBoardAndQuery() = runBlocking {
        val api = testApi(context)
        val all = api.posts()
        assertEquals(1, all.page)
        // The first page holds at most 15 items.
        assertTrue(all.items.size <= 15)
        val board = all.items.first().boardId
        val filtered = api.posts(boardId = board)
        assertTrue(filtered.items.isNotEmpty() && filtered.items.all { it.boardId == board })
        // A boardId of 0 means no board filter, so the total matches the unfiltered one.
        assertEquals(all.total, api.posts(boardId = 0).total)
        val word = all.items.first().title.take(2)
        // A query may match in the title, the excerpt or the body text.
        assertTrue(api.posts(query = word).items.all { word in it.title || word in it.excerpt || word in it.contentText })
        // A page past the last one comes back empty rather than as an error.
        assertTrue(api.posts(page = all.pages + 1).items.isEmpty())
    }

    @Test
    fun replyLandsUnderItsParentAndLikesToggle() = runBlocking {
        val api = testApi(context, "bob")
        val postId = api.createPost("回复与点赞", 1, "正文")
        val parent = api.createComment(postId, "顶一下").comment
        val reply = api.createComment(postId, "同意", parent.id).comment
        assertEquals(parent.id, reply.parentId)
        // The reply is nested under its parent comment, not listed at top level.
        val loaded = api.post(postId).commentList.first { it.id == parent.id }
        assertEquals(listOf(reply.id), loaded.replies.map { it.id })

        // Liking twice toggles: the second call turns the like off and lowers the count by one.
        // Favouriting behaves the same way.
        val on = api.likePost(postId)
        val off = api.likePost(postId)
        assertTrue(on.active)
        assertFalse(off.active)
        assertEquals(on.count - 1, off.count)
        val fav = api.favoritePost(postId)
        assertTrue(fav.active)
        assertEquals(fav.count - 1, api.favoritePost(postId).count)
    }

    /** Serves files written by the test with the MIME type it names. */
    class FileProvider : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = uri.getQueryParameter("type")
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun uploadChecksSizeBeforeSendingAndTakesTheExtensionFromTheMimeType() = runBlocking {
        // Registers the provider under the authority that uri() builds into its URIs.
        Robolectric.setupContentProvider(FileProvider::class.java, "lxlovo.test")
        val api = testApi(context, "alice")
        fun uri(bytes: ByteArray, type: String): Uri {
            val file = File.createTempFile("upload", ".bin").apply { writeBytes(bytes) }
            return Uri.parse("content://lxlovo.test${file.path}?type=$type")
        }
        // One byte over 12 MiB (12 * 1024 * 1024 + 1 = 12,582,913 bytes) is refused with status 0,
        // since no HTTP reply is involved.
        val big = failure { api.uploadPostImage(uri(ByteArray(12 * 1024 * 1024 + 1), "image/png")) }
        assertEquals("图片不能超过 12MB。", big.message)
        assertEquals(0, big.statusCode)
        // The bytes are not a real GIF, and the temp file ends in .bin. The uploaded name still
        // ends in .gif, so the extension comes from the reported MIME type.
        assertTrue(api.uploadPostImage(uri("GIF-ish".toByteArray(), "image/gif")).endsWith(".gif"))
    }

    @Test
    fun updateCheckReportsAvailableForcedAndMalformedReleases() = runBlocking {
        val server = TestServer.server
        val repo = UpdateRepository()
        // Other tests rely on the server's release list, so it is cleared first. The finally block
        // puts back the single release 134 that UpdateFlowTest downloads.
        try {
            server.clearReleases()
            server.addRelease(140, "1.7.0", "新功能", false, false)
            // A client at 132 sees 140 as available but not forced.
            val available = repo.check(132, "1.5.2")
            assertTrue(available.updateAvailable)
            assertFalse(available.forceUpdate)
            assertEquals(140, available.latest?.versionCode)

            // Adding 141 with the fourth argument true turns forceUpdate on for the same client.
            server.addRelease(141, "1.7.1", "安全修复", true, false)
            assertTrue(repo.check(132, "1.5.2").forceUpdate)

            server.addRawRelease("{broken")
            // A release list that is not valid JSON reaches the caller as JSONException, not as an
            // empty result.
            try { repo.check(132, "1.5.2"); fail("malformed release list parsed") } catch (e: org.json.JSONException) { }
        } finally {
            server.clearReleases()
            server.addRelease(134, "1.6.0", "更新", false, true)
        }
    }
}
