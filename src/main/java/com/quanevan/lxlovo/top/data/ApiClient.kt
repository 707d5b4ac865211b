/*
 * Wraps a JSON-over-HTTP forum API in which each public suspend method names an "action", packs
 * its arguments as string parameters and hands them to call, which moves to Dispatchers.IO and
 * runs callBlocking. File uploads take a separate path through uploadFile. Both paths add the same
 * headers plus a bearer token from AppPrefs, and both end in execute, which parses the reply and
 * throws ApiException unless the HTTP status succeeded and the "ok" field is true. The token is
 * shared state: login and register store it, and logout and any 401 clear it, so every later
 * request picks it up or drops it automatically. Parser functions then turn the returned root
 * object into model types.
 */
package com.quanevan.lxlovo.top.data

import android.content.Context
import android.net.Uri
import com.quanevan.lxlovo.top.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * One instance holds one OkHttpClient, so every request made through it shares the same connection
 * pool and timeouts.
 */
class ApiClient(context: Context) {
    /**
     * The application context is kept instead of the one passed in, so holding the client does not
     * hold on to a shorter-lived Context; uploadFile uses it to read content URIs.
     */
    internal val appContext = context.applicationContext
    /**
     * authToken in these prefs is read on every request and written or cleared by login, register,
     * logout and execute, so it is the single source of the session.
     */
    internal val prefs = AppPrefs(appContext)
    /**
     * callTimeout caps the whole call at 35 seconds. A slow reply therefore fails at that point
     * even if each separate read stays under the 25-second read timeout.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .build()

    /**
     * Sends the credentials by POST with a fixed device label. The token is checked before it is
     * stored, so a reply with a blank token throws and leaves the stored token unchanged.
     */
    suspend fun login(login: String, password: String): AuthResult {
        val data = call("auth.login", mapOf("login" to login, "password" to password, "device" to "Forum Android"), post = true)
        val token = data.string("token")
        if (token.isBlank()) throw ApiException("登录响应异常。")
        prefs.authToken = token
        return AuthResult(token, parseUser(data.optJSONObject("user")), data.string("message"))
    }

    suspend fun register(
        username: String,
        email: String,
        password: String,
        passwordConfirm: String,
        agreeTerms: Boolean = true,
        inviteCode: String = "",
    ): AuthResult {
        // The booleans go to the server as "1" or "0". The invite code is always sent, even when
        // it is empty.
        val data = call(
            "auth.register",
            mapOf(
                "username" to username,
                "email" to email,
                "password" to password,
                "password_confirm" to passwordConfirm,
                "agree_terms" to if (agreeTerms) "1" else "0",
                "invite_code" to inviteCode,
                "device" to "Forum Android",
            ),
            post = true,
        )
        // Uses the same rule as login: a blank token throws before prefs is touched, and only a
        // usable token starts a session.
        val token = data.string("token")
        if (token.isBlank()) throw ApiException("注册响应异常。")
        prefs.authToken = token
        return AuthResult(token, parseUser(data.optJSONObject("user")), data.string("message"))
    }

    /**
     * The finally block clears local auth even when the server call throws, so the user is signed
     * out locally either way, while the exception still reaches the caller.
     */
    suspend fun logout() { try { call("auth.logout", post = true) } finally { prefs.clearAuth() } }
    suspend fun me(): MeData = parseMe(call("me"))
    suspend fun home(): HomeData = parseHome(call("home"))
    /**
     * The page size is fixed at 15. board is sent only for a positive id, so null, 0 or a negative
     * id all leave it out, and q is sent only when the query is not blank. For example, posts(2,
     * 0, "hot") requests action=posts&page=2&per=15&sort=hot.
     */
    suspend fun posts(page: Int = 1, boardId: Int? = null, sort: String = "latest", query: String = ""): PostPage {
        val p = mutableMapOf("page" to page.toString(), "per" to "15", "sort" to sort)
        boardId?.takeIf { it > 0 }?.let { p["board"] = it.toString() }
        if (query.isNotBlank()) p["q"] = query
        return parsePostPage(call("posts", p))
    }
    /**
     * getJSONObject throws org.json's JSONException rather than ApiException when the reply has no
     * "post" object.
     */
    suspend fun post(id: Int): Post = parsePost(call("post", mapOf("id" to id.toString())).getJSONObject("post"))
    /**
     * The bare true is the post flag of call. optBoolean and optInt give false and 0 when the
     * fields are missing, so a sparse reply still yields a LikeResult.
     */
    suspend fun likePost(id: Int): LikeResult = call("post.like", mapOf("post_id" to id.toString()), true).let { LikeResult(it.optBoolean("liked"), it.optInt("count")) }
    suspend fun favoritePost(id: Int): LikeResult = call("post.favorite", mapOf("post_id" to id.toString()), true).let { LikeResult(it.optBoolean("favorited"), it.optInt("count")) }
    suspend fun rewardPost(id: Int, amount: Int): RewardResult = call("post.reward", mapOf("post_id" to id.toString(), "amount" to amount.toString()), true).let { RewardResult(it.optInt("coins"), it.optInt("reward_total")) }
    /**
     * parent_id goes out only when parentId is not null. The returned comments_count lets the
     * caller update the count without reloading the post.
     */
    suspend fun createComment(postId: Int, content: String, parentId: Int? = null): CommentCreated {
        val p = mutableMapOf("post_id" to postId.toString(), "content" to content)
        parentId?.let { p["parent_id"] = it.toString() }
        val data = call("comment.create", p, true)
        return CommentCreated(parseComment(data.getJSONObject("comment")), data.optInt("comments_count"))
    }
    suspend fun likeComment(id: Int): LikeResult = call("comment.like", mapOf("comment_id" to id.toString()), true).let { LikeResult(it.optBoolean("liked"), it.optInt("count")) }
    /**
     * reward stays null when the reply carries no "reward" object; inside it, each missing field
     * becomes 0.
     */
    suspend fun checkin(): CheckinResult {
        val data = call("checkin", post = true)
        return CheckinResult(data.string("message"), parseUser(data.optJSONObject("user")), data.optJSONObject("reward")?.let { CheckinReward(it.optInt("streak_days"), it.optInt("exp"), it.optInt("coins")) })
    }
    /**
     * content_html and cover are left out when blank. The new id comes from optInt, so a reply
     * without post_id returns 0.
     */
    suspend fun createPost(title: String, boardId: Int, content: String, contentHtml: String = "", cover: String = ""): Int {
        val p = mutableMapOf("title" to title, "board_id" to boardId.toString(), "content" to content)
        if (contentHtml.isNotBlank()) p["content_html"] = contentHtml
        if (cover.isNotBlank()) p["cover"] = cover
        return call("post.create", p, true).optInt("post_id")
    }
    suspend fun notifications(page: Int = 1): NotificationPage = parseNotifications(call("notifications", mapOf("page" to page.toString())))
    suspend fun markNotificationsRead() { call("notifications.read", post = true) }
    suspend fun conversations(): ConversationPage = parseConversations(call("messages.conversations"))
    suspend fun thread(userId: Int): MessageThread = parseThread(call("messages.thread", mapOf("user_id" to userId.toString())))
    suspend fun sendCheckinReminderEmail(): String = call("checkin.reminder", post = true).string("message")
    suspend fun messageRemark(userId: Int): String = call("messages.remark.get", mapOf("target_id" to userId.toString())).string("remark")
    suspend fun setMessageRemark(userId: Int, remark: String): String = call("messages.remark", mapOf("target_id" to userId.toString(), "remark" to remark), true).string("remark")
    /**
     * Message ids are joined into one comma-separated field, so listOf(3, 7) is sent as "3,7".
     */
    suspend fun reportMessages(userId: Int, messageIds: List<Int>, reason: String): String = call("messages.report", mapOf("target_id" to userId.toString(), "message_ids" to messageIds.joinToString(","), "reason" to reason), true).string("message")
    suspend fun sendMessage(userId: Int, content: String): MessageItem = parseMessage(call("messages.send", mapOf("user_id" to userId.toString(), "content" to content), true).getJSONObject("message"))
    suspend fun user(id: Int): UserPage = parseUserPage(call("user", mapOf("id" to id.toString())))
    suspend fun search(query: String): SearchResult = parseSearch(call("search", mapOf("q" to query)))
    suspend fun boards(): List<Board> = parseBoards(call("boards").array("items"))
    suspend fun createBoard(name: String, slug: String, description: String, color: String): Board = parseBoard(call("board.create", mapOf("name" to name, "slug" to slug, "description" to description, "color" to color), true).getJSONObject("board"))
    /**
     * Every flag is encoded as "1" or "0", and all ten are sent on every call, so defaults left as
     * true still overwrite the server-side values.
     */
    suspend fun updateProfile(bio: String, showOfficialBadge: Boolean, notifyComment: Boolean = true, notifyMention: Boolean = true, notifyMessage: Boolean = true, notifySystem: Boolean = true, notifyEmail: Boolean = true, showFollowing: Boolean = true, showFollowers: Boolean = true, showFavorites: Boolean = true): User = parseUser(call("profile.update", mapOf("bio" to bio, "show_official_badge" to (if (showOfficialBadge) "1" else "0"), "notify_comment" to (if (notifyComment) "1" else "0"), "notify_mention" to (if (notifyMention) "1" else "0"), "notify_message" to (if (notifyMessage) "1" else "0"), "notify_system" to (if (notifySystem) "1" else "0"), "notify_email" to (if (notifyEmail) "1" else "0"), "show_following" to (if (showFollowing) "1" else "0"), "show_followers" to (if (showFollowers) "1" else "0"), "show_favorites" to (if (showFavorites) "1" else "0")), true).optJSONObject("user"))
    suspend fun requestUsernameCode(): String = call("profile.username.code", post = true).string("message", "验证码已发送到邮箱。")
    suspend fun changeUsername(username: String, code: String): String = call("profile.username", mapOf("username" to username, "code" to code), true).string("message", "用户名已更新。")
    suspend fun requestPasswordCode(): String = call("profile.password.code", post = true).string("message", "验证码已发送到邮箱。")
    /**
     * Goes through the multipart path with the form field "avatar" instead of the form-encoded
     * call.
     */
    suspend fun uploadAvatar(uri: Uri): User = parseUser(uploadFile("profile.avatar", "avatar", uri).optJSONObject("user"))
    suspend fun uploadPostImage(uri: Uri): String = uploadFile("upload.image", "image", uri).string("url")
    suspend fun changePassword(oldPassword: String, newPassword: String, confirm: String, code: String = ""): String = call("profile.password", mapOf("old_password" to oldPassword, "new_password" to newPassword, "new_password_confirm" to confirm, "confirm" to confirm, "code" to code), true).string("message", "密码已更新。")
    suspend fun changeEmail(email: String, password: String): Pair<String, User> = call("profile.email", mapOf("email" to email, "password" to password), true).let { it.string("message") to parseUser(it.optJSONObject("user")) }
    suspend fun resendVerification(): String = call("auth.email.resend", post = true).string("message")
    suspend fun verifyApply(type: String, reason: String, proof: String): String = call("auth.verify.apply", mapOf("type" to type, "reason" to reason, "proof" to proof), true).string("message")
    suspend fun verifyStatus(): VerifyStatus = parseVerifyStatus(call("auth.verify.status"))
    /**
     * cover is always sent, even when blank, while content_html is added only when it is not
     * blank; createPost leaves out both when they are blank.
     */
    suspend fun updatePost(id: Int, title: String, boardId: Int, content: String, contentHtml: String = "", cover: String = "") { val p = mutableMapOf("id" to id.toString(), "title" to title, "board_id" to boardId.toString(), "content" to content, "cover" to cover); if (contentHtml.isNotBlank()) p["content_html"] = contentHtml; call("post.update", p, true) }
    suspend fun deletePost(id: Int) { call("post.delete", mapOf("id" to id.toString()), true) }
    suspend fun featurePost(id: Int): Boolean = call("post.feature", mapOf("post_id" to id.toString()), true).optBoolean("featured")
    suspend fun pinComment(id: Int): Boolean = call("comment.pin", mapOf("comment_id" to id.toString()), true).optBoolean("pinned")
    suspend fun deleteComment(id: Int) { call("comment.delete", mapOf("comment_id" to id.toString()), true) }
    /**
     * optJSONObject returns null for entries that are not objects, so those entries are skipped
     * and do not break the whole list.
     */
    suspend fun onlineUsers(): List<User> = call("online").array("items").let { arr -> buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(parseUser(it)) } } }
    suspend fun shop(): ShopData = parseMarketShop(call("market.shop"))
    suspend fun createMarketProduct(title: String, description: String, price: Int, stock: Int, image: String, requiresName: Boolean, requiresPhone: Boolean, requiresAddress: Boolean) { call("market.create", mapOf("title" to title, "description" to description, "price" to price.toString(), "stock" to stock.toString(), "image" to image, "requires_name" to if (requiresName) "1" else "0", "requires_phone" to if (requiresPhone) "1" else "0", "requires_address" to if (requiresAddress) "1" else "0"), true) }
    suspend fun marketOrder(productId: Int, quantity: Int, buyerName: String, buyerPhone: String, buyerAddress: String, note: String) { call("market.order", mapOf("product_id" to productId.toString(), "quantity" to quantity.toString(), "buyer_name" to buyerName, "buyer_phone" to buyerPhone, "buyer_address" to buyerAddress, "note" to note), true) }
    suspend fun marketAction(orderId: Int, action: String) { call("market.action", mapOf("order_id" to orderId.toString(), "action" to action), true) }
    suspend fun inviteInfo(): InviteInfo = parseInvite(call("invite.info"))
    suspend fun regenerateInvite(): InviteInfo = parseInvite(call("invite.regenerate", post = true))
    suspend fun setDisplayCert(certId: Int) { call("cert.display", mapOf("cert_id" to certId.toString()), true) }
    suspend fun levels(): List<LevelInfo> = parseLevels(call("levels"))
    suspend fun ranking(type: String): List<RankingEntry> = parseRanking(call("ranking", mapOf("type" to type)))
    suspend fun membershipShop(): MembershipShopData = parseMembershipShop(call("membership.shop"))
    suspend fun buyMembership(priceId: Int): User = parseUser(call("membership.buy", mapOf("price_id" to priceId.toString()), true).optJSONObject("user"))
    suspend fun about(): AboutData = parseAbout(call("about"))
    suspend fun legal(): LegalData = call("legal").let { LegalData(it.string("privacy"), it.string("terms"), it.string("disclaimer"), it.string("updated_at")) }
    suspend fun favorites(page: Int = 1): PostPage = parsePostPage(call("favorites", mapOf("page" to page.toString())))
    suspend fun myPosts(page: Int = 1): PostPage = parsePostPage(call("my.posts", mapOf("page" to page.toString())))
    suspend fun toggleFollow(userId: Int): Boolean = call("user.follow", mapOf("user_id" to userId.toString()), true).optBoolean("following")
    suspend fun likeProfile(userId: Int): ProfileLikeResult = parseProfileLike(call("profile.like", mapOf("user_id" to userId.toString()), true))
    /**
     * ai_check is always set to "1" here, and the whole reply is passed to parseReportOutcome.
     */
    suspend fun reportCreate(type: String, targetId: Int, reason: String, contact: String): ReportOutcome = parseReportOutcome(call("report.create", mapOf("type" to type, "target_id" to targetId.toString(), "reason" to reason, "contact" to contact, "ai_check" to "1"), true))
    /**
     * report_id is added only for a positive id, so the default 0 submits an appeal without
     * linking it to a report.
     */
    suspend fun reportAppeal(type: String, targetId: Int, reason: String, contact: String, reportId: Int = 0): String { val p = mutableMapOf("type" to type, "target_id" to targetId.toString(), "reason" to reason, "contact" to contact, "ai_check" to "1"); if (reportId > 0) p["report_id"] = reportId.toString(); return call("report.appeal", p, true).string("message", "已提交人工审核申请。") }
    suspend fun appealCreate(reason: String, type: String = "ban"): String = call("appeal.create", mapOf("reason" to reason, "type" to type), true).string("message", "申诉已提交，请等待管理员处理。")
    /**
     * Uses the same skipping loop as onlineUsers; type picks which list the server returns.
     */
    suspend fun follows(userId: Int, type: String): List<User> = call("user.follows", mapOf("id" to userId.toString(), "type" to type)).array("items").let { arr -> buildList { for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { add(parseUser(it)) } } }

    /**
     * The whole stream is read into memory before the size check, and a null stream from the
     * resolver becomes an ApiException.
     */
    private suspend fun uploadFile(action: String, field: String, uri: Uri): JSONObject = withContext(Dispatchers.IO) {
        val bytes = appContext.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw ApiException("无法读取图片。")
        // The limit is 12 * 1024 * 1024 = 12,582,912 bytes, measured after reading.
        if (bytes.size > 12 * 1024 * 1024) throw ApiException("图片不能超过 12MB。")
        // With no MIME type from the resolver, image/jpeg is assumed for both the part type and
        // the file name.
        val type = appContext.contentResolver.getType(uri) ?: "image/jpeg"
        // The extension comes from a substring match on the MIME type. "image/png" gives png,
        // while an unmatched type such as image/heic gives jpg even though the part keeps the
        // image/heic type.
        val ext = when { type.contains("png") -> "png"; type.contains("webp") -> "webp"; type.contains("gif") -> "gif"; else -> "jpg" }
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart(field, "upload.$ext", bytes.toRequestBody(type.toMediaType())).build()
        // The action rides in the query string, as in callBlocking, while the file is the only
        // form part.
        val url = BuildConfig.API_URL.toHttpUrl().newBuilder().addQueryParameter("action", action).build()
        val builder = Request.Builder().url(url).header("Accept", "application/json").header("User-Agent", "forum-android/${BuildConfig.VERSION_NAME}").header("X-App-Version-Code", BuildConfig.VERSION_CODE.toString())
        // The Authorization header is added only for a non-blank token, so a missing token sends
        // the upload without it.
        prefs.authToken?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        execute(builder.post(body).build())
    }

    /**
     * Defaults to a GET with no parameters. Switching to Dispatchers.IO is needed because
     * callBlocking and execute block the calling thread.
     */
    private suspend fun call(action: String, params: Map<String, String> = emptyMap(), post: Boolean = false): JSONObject = withContext(Dispatchers.IO) { callBlocking(action, params, post) }
    private fun callBlocking(action: String, params: Map<String, String>, post: Boolean): JSONObject {
        val url = BuildConfig.API_URL.toHttpUrl().newBuilder().addQueryParameter("action", action)
        val builder = Request.Builder().header("Accept", "application/json").header("User-Agent", "forum-android/${BuildConfig.VERSION_NAME}").header("X-App-Version-Code", BuildConfig.VERSION_CODE.toString())
        prefs.authToken?.takeIf { it.isNotBlank() }?.let { builder.header("Authorization", "Bearer $it") }
        // For POST, params become a form body and only action stays in the URL. For GET, each
        // param is appended to the query, so call("post", mapOf("id" to "5")) requests
        // ?action=post&id=5.
        val request = if (post) builder.url(url.build()).post(FormBody.Builder().apply { params.forEach { (k, v) -> add(k, v) } }.build()).build() else { params.forEach { (k, v) -> url.addQueryParameter(k, v) }; builder.url(url.build()).get().build() }
        return execute(request)
    }
    /**
     * use closes the response once the body is read. The body is parsed before the status is
     * checked, so a non-JSON reply always throws here, with one message for codes 500 and above
     * and another below that, and it carries the status code.
     */
    internal fun execute(request: Request): JSONObject = client.newCall(request).execute().use { response ->
        val root = try { JSONObject(response.body?.string().orEmpty()) } catch (e: Exception) { throw ApiException(if (response.code >= 500) "服务器暂时无法处理请求。" else "接口返回异常。", response.code) }
        // Both conditions must hold: a 200 reply with ok false or absent still fails, and so does
        // an error status whose JSON says ok true.
        if (!response.isSuccessful || !root.optBoolean("ok", false)) {
            // A 401 drops the stored token, so later requests go out without Authorization until
            // login or register stores a new one.
            if (response.code == 401) prefs.clearAuth()
            // The server's "message" is used when present; otherwise the fallback message includes
            // the status code.
            throw ApiException(root.optString("message", "请求失败（${response.code}）"), response.code)
        }
        // The whole root object is returned, so callers read fields such as "token" or "items"
        // from the top level.
        root
    }
}
