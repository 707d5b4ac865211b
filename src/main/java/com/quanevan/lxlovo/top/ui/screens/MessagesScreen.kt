/*
 * Lists the viewer's conversations and opens one on tap. MessagesScreen loads a ConversationPage
 * once per reloadKey. It then picks an error, spinner, empty or list view from the page and error
 * state, and draws each conversation with ConversationRow. The row only reports the tap;
 * navigation happens through onOpenThread with the other user's id.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Conversation
import com.quanevan.lxlovo.top.data.ConversationPage
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox
import com.quanevan.lxlovo.top.ui.LxlovoAvatar
import com.quanevan.lxlovo.top.ui.formatTime

/** The viewer's conversations, latest first, each with its unread count; a tap opens the thread. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(api: ApiClient, onBack: () -> Unit, onOpenThread: (Int) -> Unit) {
    // page stays null until the first successful load, and a later failure does not clear it.
    var page by remember { mutableStateOf<ConversationPage?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableIntStateOf(0) }
    // Runs on entry and again whenever the retry bumps reloadKey. error is cleared first, so the
    // spinner shows while retrying.
    LaunchedEffect(reloadKey) {
        error = null
        try {
            page = api.conversations()
        } catch (e: Exception) {
            error = e.message ?: "私信加载失败。"
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("私信") }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") } })
    }) { padding ->
        val current = page
        // The error view shows only while no page exists; an empty page shows the empty message,
        // not an error.
        when {
            error != null && current == null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                ErrorBox(error!!, onRetry = { reloadKey++ })
            }
            current == null -> LoadingBox(Modifier.padding(padding))
            current.items.isEmpty() -> EmptyBox("暂无私信", Modifier.fillMaxSize().padding(padding))
            else -> LazyColumn(Modifier.fillMaxSize().padding(padding), contentPadding = PaddingValues(vertical = 8.dp)) {
                // Keyed by the other user's id, so the list expects at most one conversation per
                // user.
                items(current.items, key = { it.user.id }) { conversation ->
                    ConversationRow(conversation) { onOpenThread(conversation.user.id) }
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * One conversation row: the avatar, then the username with the time at the far end, and below them
 * the last message cut to one line with an unread badge. The weighted texts take the leftover
 * width, which pushes the time and the badge to the right edge.
 */
@Composable
private fun ConversationRow(conversation: Conversation, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        LxlovoAvatar(conversation.user, size = 44)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(conversation.user.username, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Text(formatTime(conversation.lastTime), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(conversation.lastMessage, Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The badge appears only for a positive count; a count of 0 hides it.
                if (conversation.unread > 0) {
                    Spacer(Modifier.width(8.dp))
                    // RoundedCornerShape(50) rounds the corners by 50 percent, giving a pill shape
                    // around the number.
                    Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.error) {
                        Text("${conversation.unread}", Modifier.padding(horizontal = 7.dp, vertical = 1.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onError)
                    }
                }
            }
        }
    }
}
