/*
 * Shows one user's profile page: it loads the page once for each userId through the ApiClient,
 * then draws a header card with stats and with message, follow and like actions, followed by the
 * user's posts and recent comments. Follow state, counts and like figures are copied from the
 * loaded UserPage into local Compose state, so taps can change them without a reload. Follow
 * changes are applied at once and reverted if the request fails, while likes wait for the server's
 * reply. Any action that needs an account checks currentUserId and calls onRequireAuth when it is
 * null. A report dialog and an avatar preview with a download action are drawn after the Scaffold,
 * driven by flags the header sets.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.ThumbUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.UserPage
import com.quanevan.lxlovo.top.ui.Avatar
import com.quanevan.lxlovo.top.ui.BbsRichText
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.EntityMeta
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.ImagePreviewDialog
import com.quanevan.lxlovo.top.ui.LoadingBox
import com.quanevan.lxlovo.top.ui.PostCard
import com.quanevan.lxlovo.top.ui.ReportDialog
import com.quanevan.lxlovo.top.ui.formatDate
import kotlinx.coroutines.launch

/**
 * TopAppBar is an experimental Material 3 API, hence the opt-in. The navigation callbacks only
 * pass ids out. The screen never navigates by itself, and onOpenUser defaults to a no-op for
 * callers that do not handle author taps.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserProfileScreen(
    api: ApiClient,
    userId: Int,
    currentUserId: Int?,
    onBack: () -> Unit,
    onOpenPost: (Int) -> Unit,
    onMessage: (Int) -> Unit,
    onRequireAuth: () -> Unit,
    onShowFollows: (Int, String) -> Unit,
    onOpenUser: (Int) -> Unit = {}
) {
    // The scope is tied to this composition, so any follow or like request still running is
    // cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // A null page together with the loading and error flags picks which of the loading, error or
    // empty views the Scaffold body shows.
    var page by remember { mutableStateOf<UserPage?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Follow state and both counts are copied from the page so the optimistic follow toggle can
    // change them. Everything else in the header reads straight from page.
    var following by remember { mutableStateOf(false) }
    var followersCount by remember { mutableStateOf(0) }
    var followingCount by remember { mutableStateOf(0) }
    var followBusy by remember { mutableStateOf(false) }
    var followError by remember { mutableStateOf<String?>(null) }
    var menuOpen by remember { mutableStateOf(false) }
    var reportOpen by remember { mutableStateOf(false) }
    var likeBusy by remember { mutableStateOf(false) }
    // A value of -1 means no remaining count is known yet, and the hint line stays hidden until a
    // value of zero or more arrives.
    var likeRemaining by remember { mutableStateOf(-1) }
    var likeTotal by remember { mutableStateOf(0) }
    var likedByMe by remember { mutableStateOf(false) }
    var likeMessage by remember { mutableStateOf<String?>(null) }
    var avatarPreview by remember { mutableStateOf<String?>(null) }

    // This reruns whenever userId changes. page is not cleared first, so the previous profile
    // stays on screen while the next one loads. If that reload fails, the old page is still shown
    // and the error is not displayed.
    LaunchedEffect(userId) {
        // Messages from the earlier load or from earlier actions are cleared so they do not carry
        // over to the new user.
        loading = true; error = null; followError = null; likeMessage = null
        try {
            val loaded = api.user(userId)
            page = loaded
            following = loaded.user.isFollowing
            followersCount = loaded.user.followersCount
            followingCount = loaded.user.followingCount
            likeRemaining = loaded.likeRemaining
            likeTotal = loaded.likeTotal
            likedByMe = loaded.liked
        } catch (e: Exception) {
            // Falls back to a fixed message when the exception has no message of its own.
            error = e.message ?: "用户资料加载失败。"
        } finally {
            loading = false
        }
    }

    // This does nothing until a page has loaded. The likeBusy flag is set before the coroutine
    // starts, so a double tap cannot send two requests.
    fun likeProfile() {
        val user = page?.user ?: return
        if (currentUserId == null) {
            onRequireAuth()
            return
        }
        if (likeBusy) return
        likeBusy = true
        likeMessage = null
        scope.launch {
            try {
                val result = api.likeProfile(user.id)
                // A negative remaining value from the server leaves the last known count in place.
                if (result.remaining >= 0) likeRemaining = result.remaining
                // A total of zero or less is taken to mean the server gave no total, so the local
                // count is bumped instead. For example, total 0 with likeTotal 5 gives 6.
                likeTotal = if (result.total > 0) result.total else likeTotal + 1
                // likedByMe can only become true here and never resets to false.
                likedByMe = result.active || likedByMe
                likeMessage = result.message.ifBlank { "点赞成功" }
            } catch (e: Exception) {
                likeMessage = e.message ?: "点赞失败，请稍后再试。"
            } finally {
                likeBusy = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(page?.user?.username ?: "用户主页", maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, null) } },
                actions = {
                    Box {
                        // The menu has one item. Opening the report dialog requires a signed-in
                        // user, and the menu closes in either case.
                        IconButton(onClick = { menuOpen = true }) { Icon(Icons.Rounded.MoreVert, "更多操作") }
                        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                            DropdownMenuItem(
                                text = { Text("举报用户") },
                                leadingIcon = { Icon(Icons.Rounded.Flag, null) },
                                onClick = {
                                    if (currentUserId == null) onRequireAuth() else reportOpen = true
                                    menuOpen = false
                                }
                            )
                        }
                    }
                }
            )
        }
    ) { inner ->
        if (loading && page == null) {
            // The spinner only replaces the content on the first load. Once page is set, later
            // reloads keep the old page visible.
            LoadingBox(Modifier.padding(inner))
            return@Scaffold
        }
        if (error != null && page == null) {
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                // The !! is needed because error is a delegated state property, which Kotlin
                // cannot smart-cast. The null check above guarantees it here.
                ErrorBox(error!!)
            }
            return@Scaffold
        }
        // This view is reached only when loading has finished with no error and no page, so it is
        // shown as a missing user.
        val data = page ?: run {
            EmptyBox("用户不存在", Modifier.padding(inner))
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(inner),
            contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // ── Profile card ──
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Surface(
                        shape = RoundedCornerShape(22.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Column(
                            modifier = Modifier.padding(18.dp),
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Avatar(
                                    data.user.username,
                                    data.user.avatarUrl,
                                    modifier = Modifier.size(62.dp)
                                        .clickable(enabled = data.user.avatarUrl.isNotBlank()) {
                                            avatarPreview = data.user.avatarUrl
                                        }
                                ) {
                                    if (data.user.avatarUrl.isNotBlank()) coil.compose.AsyncImage(model = data.user.avatarUrl, contentDescription = data.user.username, modifier = Modifier.size(62.dp))
                                }
                                Spacer(Modifier.width(13.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        data.user.username,
                                        style = MaterialTheme.typography.titleLarge,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                                        maxLines = 1, overflow = TextOverflow.Ellipsis
                                    )
                                    Text(
                                        "Joined ${formatDate(data.user.createdAt)} · ${data.user.email.orEmpty()}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.78f),
                                        maxLines = 2
                                    )
                                }
                            }
                            Row(Modifier.fillMaxWidth()) {
                                // The reply count and level come from the loaded page and do not
                                // change on this screen. The following and follower counts come
                                // from local state, so the follow toggle is reflected right away.
                                MiniStat("回复", data.stats.comments)
                                Spacer(Modifier.width(18.dp))
                                MiniStat("等级", data.user.level)
                                Spacer(Modifier.width(18.dp))
                                // The second argument tells onShowFollows which list to open:
                                // "following" or "followers".
                                MiniStatLink("关注", followingCount) { onShowFollows(data.user.id, "following") }
                                Spacer(Modifier.width(18.dp))
                                MiniStatLink("粉丝", followersCount) { onShowFollows(data.user.id, "followers") }
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                Button(
                                    modifier = Modifier.weight(1f),
                                    onClick = { if (currentUserId == null) onRequireAuth() else onMessage(data.user.id) }
                                ) { Text("私信") }
                                OutlinedButton(
                                    modifier = Modifier.weight(1f),
                                    onClick = {
                                        val target = data.user.id
                                        if (currentUserId == null) {
                                            // Signed-out users are sent to auth, and following
                                            // yourself only shows an inline error. The followBusy
                                            // check also guards against taps that arrive before
                                            // the disabled state takes effect.
                                            onRequireAuth()
                                        } else if (currentUserId == target) {
                                            followError = "不能关注自己。"
                                        } else if (!followBusy) {
                                            // Optimistic update, rolled back if the request fails
                                            followBusy = true
                                            val next = !following
                                            following = next
                                            // Example: not following with 10 followers gives next
                                            // = true and the count becomes 11. If the request
                                            // fails, the rollback sets following back to false and
                                            // the count back to 10. The coerceAtLeast(0) clamp
                                            // keeps the count from going negative.
                                            followersCount = (followersCount + if (next) 1 else -1).coerceAtLeast(0)
                                            followError = null
                                            scope.launch {
                                                // A successful toggle is not compared with the
                                                // server's result. The optimistic state stays as it
                                                // is.
                                                runCatching { api.toggleFollow(target) }
                                                    .onFailure {
                                                        following = !next
                                                        followersCount = (followersCount + if (next) -1 else 1).coerceAtLeast(0)
                                                        followError = it.message ?: "关注状态同步失败。"
                                                    }
                                                // This runs after both success and failure, so the
                                                // button always becomes usable again.
                                                followBusy = false
                                            }
                                        }
                                    },
                                    enabled = !followBusy
                                ) {
                                    // While a request is in flight, a small spinner replaces the
                                    // label.
                                    if (followBusy) {
                                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                                    } else {
                                        Text(if (following) "取关" else "关注")
                                    }
                                }
                            }
                            // The button stays enabled for signed-out users so that a tap can send
                            // them to auth. It is disabled only while a like is in flight or on
                            // the viewer's own profile.
                            OutlinedButton(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = { if (currentUserId == null) onRequireAuth() else likeProfile() },
                                enabled = !likeBusy && currentUserId != data.user.id
                            ) {
                                Icon(Icons.Rounded.ThumbUp, null)
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    when {
                                        currentUserId == null -> "登录后可点赞"
                                        currentUserId == data.user.id -> "不能给自己点赞"
                                        likedByMe -> "已赞 · $likeTotal"
                                        else -> "点赞"
                                    }
                                )
                            }
                            // A fresh like result or error takes priority. Otherwise the
                            // already-liked notice is shown, except on the viewer's own profile.
                            val likeNotice = when {
                                likeMessage != null -> likeMessage
                                data.user.id == currentUserId -> null
                                likedByMe -> "你已经给 ${data.user.username} 点过赞"
                                else -> null
                            }
                            if (likeNotice != null) {
                                Text(
                                    likeNotice,
                                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.82f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // The remaining count is shown to a signed-in viewer on any profile, and
                            // only once the server has reported a non-negative value.
                            if (currentUserId != null && likeRemaining >= 0) {
                                Text(
                                    "今日可再点赞 $likeRemaining 次",
                                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.82f),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                            // Follow failures, including the rollback message and the self-follow
                            // message, appear under the actions until the next follow attempt or
                            // reload clears them.
                            if (followError != null) {
                                Text(
                                    followError!!,
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
            item {
                // Extra gap on top of the list's 12dp item spacing, separating the header card
                // from the posts.
                Spacer(Modifier.height(4.dp))
            }
            if (data.posts.isEmpty()) {
                item { EmptyBox("暂无公开帖子。") }
            } else {
                // Posts are keyed by id so that rows keep their state when the list changes.
                // Tapping the author hands the id to onOpenUser.
                items(data.posts, key = { it.id }) { post -> PostCard(post, onClick = { onOpenPost(post.id) }, onUserClick = onOpenUser) }
            }
            if (data.comments.isNotEmpty()) {
                item {
                    Text(
                        "最近评论",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                // Comments get a string key with a prefix, so they stay distinct from the integer
                // post keys in the same lazy list.
                items(data.comments, key = { "comment-${it.id}" }) { comment ->
                    Surface(
                        shape = RoundedCornerShape(18.dp),
                        color = MaterialTheme.colorScheme.surface,
                        modifier = Modifier.fillMaxWidth().clickable { onOpenPost(comment.postId) }
                    ) {
                        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                "回复「${comment.postTitle}」",
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 2, overflow = TextOverflow.Ellipsis
                            )
                            BbsRichText(comment.content, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // The page lists this user's own comments, so the byline is the page's user.
                            EntityMeta(data.user, comment.createdAt)
                        }
                    }
                }
            }
        }
    }
    // The dialog is drawn outside the Scaffold so it sits over the whole screen. The page != null
    // check is what makes page!! below valid.
    if (reportOpen && page != null) {
        ReportDialog(api = api, type = "user", targetId = page!!.user.id, targetName = page!!.user.username, onDismiss = { reportOpen = false })
    }
    // The state is copied into a local val so it can be smart-cast to non-null and captured by the
    // download lambda as a fixed URL.
    val currentImage = avatarPreview
    if (currentImage != null) {
        ImagePreviewDialog(
            imageUrl = currentImage,
            onDismiss = { avatarPreview = null },
            onDownload = {
                runCatching {
                    // runCatching covers the URL parsing, the request setup and the enqueue, so
                    // any failure among them only shows the failure toast. The file goes to the
                    // public Downloads folder, always with a .jpg name, and a millisecond
                    // timestamp keeps each file name distinct.
                    val request = DownloadManager.Request(Uri.parse(currentImage))
                        .setTitle("lxlovo avatar")
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "lxlovo-avatar-${System.currentTimeMillis()}.jpg")
                    val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    manager.enqueue(request)
                    // The toast confirms only that the download was queued. Whether it completes
                    // is left to DownloadManager.
                    Toast.makeText(context, "头像下载已开始", Toast.LENGTH_SHORT).show()
                }.onFailure { Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show() }
            }
        )
    }
}

/**
 * A plain value-over-label stat shown on the primary container colour.
 */
@Composable internal fun MiniStat(label: String, value: Int) {
    Column {
        Text(value.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.70f))
    }
}

/**
 * This has the same layout as MiniStat, with the whole column made clickable. It is used for the
 * follow counts, which open the follow lists.
 */
@Composable internal fun MiniStatLink(label: String, value: Int, onClick: () -> Unit) {
    Column(
        modifier = Modifier.clickable(onClick = onClick)
    ) {
        Text(value.toString(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.70f))
    }
}
