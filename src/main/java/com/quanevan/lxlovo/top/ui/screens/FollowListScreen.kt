package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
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
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox
import com.quanevan.lxlovo.top.ui.LxlovoAvatar
import com.quanevan.lxlovo.top.ui.vipNameColor

/**
 * The followers ("followers") or followed users ("following") of `userId`; a row opens that profile.
 */
@Composable
fun FollowListScreen(api: ApiClient, userId: Int, type: String, onBack: () -> Unit, onOpenUser: (Int) -> Unit) {
    val title = if (type == "followers") "粉丝" else "关注"
    var users by remember { mutableStateOf<List<User>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }

    LaunchedEffect(userId, type, retry) {
        error = null
        try {
            users = api.follows(userId, type)
        } catch (e: Exception) {
            error = e.message ?: "${title}列表加载失败。"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") } }
            )
        }
    ) { inner ->
        val list = users
        when {
            // A hidden list answers 403 with the server's message, shown here with a retry.
            error != null -> Column(Modifier.fillMaxSize().padding(inner), verticalArrangement = Arrangement.Center) {
                ErrorBox(error!!) { retry++ }
            }
            list == null -> LoadingBox(Modifier.padding(inner))
            list.isEmpty() -> EmptyBox(if (type == "followers") "还没有粉丝" else "还没有关注任何人", Modifier.padding(inner))
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                items(list, key = { it.id }) { user -> UserRowCard(user) { onOpenUser(user.id) } }
            }
        }
    }
}

/**
 * One user as a list row (follows, online users, search results): avatar, name in the VIP colour,
 * level and bio.
 */
@Composable
internal fun UserRowCard(user: User, onClick: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            LxlovoAvatar(user, 44)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    user.username,
                    fontWeight = FontWeight.Bold,
                    color = vipNameColor(user) ?: MaterialTheme.colorScheme.onSurface,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Text(
                    listOf("Lv.${user.level} ${user.levelName}".trim(), user.bio).filter { it.isNotBlank() }.joinToString(" · "),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
