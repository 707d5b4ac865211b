/*
 * Shows a paged list of notifications fetched through ApiClient, with a mark-all-read action, a
 * load-more button and a dialog for a selected item. NotificationsScreen holds the page, loading,
 * error, reload key, selection and load-more state. A LaunchedEffect keyed on the reload key
 * fetches page 1, and both retry and mark-all-read bump that key. Further pages are merged into
 * the held page, dropping ids already present. Each row is drawn by NotificationRow, which shows
 * either the actor's avatar or an icon that typeIcon picks from the notification type.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.MailOutline
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.NotificationItem
import com.quanevan.lxlovo.top.data.NotificationPage
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox
import com.quanevan.lxlovo.top.ui.LxlovoAvatar
import com.quanevan.lxlovo.top.ui.formatTime
import kotlinx.coroutines.launch

/**
 * Lowercased types whose rows may show the actor's avatar and name. NotificationRow also needs a
 * non-blank avatar URL, so a "like" with a blank actorAvatarUrl falls back to the type icon.
 */
private val avatarNotificationTypes = setOf(
    "comment", "reply", "reply_post", "reply_comment", "post_reply", "comment_reply",
    "like", "post_like", "comment_like", "likes",
    "favorite", "post_favorite", "favorite_post", "favorites",
    "reward", "post_reward", "reward_post", "tip",
)

/**
 * Matches the type case-insensitively, so "Follow" becomes "follow" and gets PersonAdd. Any
 * unlisted type, including the avatar types above when they lack an avatar, gets the generic bell
 * icon.
 */
private fun typeIcon(type: String): ImageVector = when (type.lowercase()) {
    "follow", "follower" -> Icons.Outlined.PersonAdd
    "notice", "system", "announcement" -> Icons.Outlined.Campaign
    "verify", "certification", "badge" -> Icons.Outlined.Verified
    "ban", "mute", "warning" -> Icons.Outlined.Block
    "mention" -> Icons.Outlined.AlternateEmail
    "message" -> Icons.Outlined.MailOutline
    else -> Icons.Outlined.Notifications
}

/**
 * onCountChanged runs only after mark-all-read succeeds. onOpenPost and onOpenThread are passed on
 * to the click action built for each row.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(
    api: ApiClient,
    onBack: () -> Unit,
    onOpenPost: (Int) -> Unit,
    onOpenThread: (Int) -> Unit,
    onCountChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var page by remember { mutableStateOf<NotificationPage?>(null) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }
    // Kept as a State object, not only a delegate, so it can be handed to
    // NotificationItemClickAction; the dialog at the end shows whatever item it holds.
    val selectedState = remember { mutableStateOf<NotificationItem?>(null) }
    var selected by selectedState
    // While true, the load-more button is disabled and shows its busy label, so a second request
    // can't start on top of one in flight.
    var loadingMore by remember { mutableStateOf(false) }
    // Keyed on reloadKey, so each increment refetches page 1; later pages come from "加载更多".
    LaunchedEffect(reloadKey) {
        // The full-screen loader appears only on the first load; on later reloads the current list
        // stays visible while page 1 is refetched.
        loading = page == null
        error = null
        try {
            // A fresh page 1 replaces the whole held page, discarding any pages appended through
            // load more.
            page = api.notifications(1)
        } catch (e: Exception) {
            // Uses a fixed message when the exception carries none.
            error = e.message ?: "通知加载失败。"
        } finally {
            loading = false
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("通知") }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") } }, actions = {
            TextButton(onClick = {
                scope.launch {
                    // On success, onCountChanged runs first and then the list reloads. A failure only
                    // sets error, which the error screen shows only while no page has loaded.
                    runCatching { api.markNotificationsRead() }.onSuccess { onCountChanged(); reloadKey++ }.onFailure { error = it.message }
                }
            }) { Text("全部已读") }
        })
    }) { padding ->
        when {
            // The branch order matters: the loader and error screen take over only while page is
            // null. Once a page exists, the list or the empty box wins even when error is set.
            loading && page == null -> LoadingBox(Modifier.padding(padding))
            error != null && page == null -> Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                ErrorBox(error!!, onRetry = { reloadKey++ })
            }
            page?.items.isNullOrEmpty() -> EmptyBox("暂无通知", Modifier.fillMaxSize().padding(padding))
            else -> {
                LazyColumn(modifier = Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(vertical = 8.dp)) {
                    val items = page!!.items
                    // Rows are keyed by id, and LazyColumn needs unique keys, so merged pages must
                    // not repeat an id.
                    items(items, key = { it.id }) { item ->
                        // Content opens the dialog, else the post, else the thread the link names.
                        NotificationRow(item, NotificationItemClickAction(item, onOpenPost, onOpenThread, selectedState))
                        HorizontalDivider()
                    }
                    // More pages exist while fewer items than the total are shown.
                    if (items.size < page!!.total) {
                        item {
                            // The page is captured at click time, so the next request and the
                            // merge both build on what was shown when the button was pressed.
                            TextButton(onClick = {
                                val current = page!!
                                loadingMore = true
                                scope.launch {
                                    // The next page's number, total and other fields replace
                                    // current's through copy; only items are merged. If current
                                    // holds ids 1 to 20 and the response holds 19 to 38, then 19
                                    // and 20 are dropped and the list becomes 1 to 38.
                                    runCatching { api.notifications(current.page + 1) }
                                        .onSuccess { next -> page = next.copy(items = current.items + next.items.filter { n -> current.items.none { it.id == n.id } }) }
                                        .onFailure { error = it.message }
                                    // Reset after success or failure alike, so the button is
                                    // enabled again either way.
                                    loadingMore = false
                                }
                            }, enabled = !loadingMore, modifier = Modifier.fillMaxWidth()) { Text(if (loadingMore) "加载中…" else "加载更多") }
                        }
                    }
                }
            }
        }
    }
    // The dialog shows the full content in a scrolling text, with a fixed label when the title is
    // blank; dismissing it or pressing the button clears the selection.
    selected?.let { item ->
        AlertDialog(onDismissRequest = { selected = null }, confirmButton = { TextButton({ selected = null }) { Text("知道了") } }, title = { Text(item.title.ifBlank { "官方消息" }) }, text = { Text(item.content, modifier = Modifier.verticalScroll(rememberScrollState())) })
    }
}

/**
 * Draws one notification. Unread rows get a tinted background, and the same onClick serves the
 * whole row and the reply button.
 */
@Composable
internal fun NotificationRow(item: NotificationItem, onClick: () -> Unit) {
    // Lowercased once, so both the set lookup and the "reply" check below ignore case, as typeIcon
    // does.
    val type = item.type.lowercase()
    val hasActorAvatar = type in avatarNotificationTypes && item.actorAvatarUrl.isNotBlank()
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).background(if (item.isRead) MaterialTheme.colorScheme.surface else MaterialTheme.colorScheme.primaryContainer.copy(0.32f)).padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.Top) {
        if (hasActorAvatar) {
            // A null actorName becomes an empty username for the avatar.
            LxlovoAvatar(User(username = item.actorName.orEmpty(), avatarUrl = item.actorAvatarUrl), size = 40)
        } else {
            Surface(Modifier.size(40.dp), shape = CircleShape, color = MaterialTheme.colorScheme.secondaryContainer) {
                Box(contentAlignment = Alignment.Center) { Icon(typeIcon(type), null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer) }
            }
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width left after the 40dp avatar and the 12dp
        // spacer.
        Column(Modifier.weight(1f)) {
            if (item.title.isNotBlank()) {
                Text(item.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
            }
            Text(item.message, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The actor's name appears only in rows that show the actor's avatar, and only
                // when the name isn't blank.
                if (hasActorAvatar && !item.actorName.isNullOrBlank()) {
                    Text(item.actorName, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    Spacer(Modifier.width(8.dp))
                }
                Text(formatTime(item.createdAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                if (!item.isRead) {
                    Spacer(Modifier.width(8.dp))
                    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primary) {
                        Text("未读", modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onPrimary)
                    }
                }
                // Matches any type containing "reply", such as "reply_post" or "comment_reply",
                // but only when the item has a postId. The button fires the same onClick as the
                // row itself.
                if (type.contains("reply") && item.postId != null) {
                    Spacer(Modifier.width(8.dp))
                    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("查看回复") }
                }
            }
        }
    }
}
