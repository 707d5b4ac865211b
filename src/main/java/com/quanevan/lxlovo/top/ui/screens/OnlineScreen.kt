/*
 * Shows the users online now and refreshes the list on demand. One effect keyed by reload fetches
 * the list. The refresh button and the error view's retry both bump reload, and the title adds the
 * count once a list exists.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox

/**
 * The users online now, from api.onlineUsers(); a row opens that profile.
 */
@Composable
fun OnlineScreen(api: ApiClient, onBack: () -> Unit, onOpenUser: (Int) -> Unit) {
    // null means not loaded yet, while an empty list means loaded with nobody online.
    var users by remember { mutableStateOf<List<User>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }

    // users is not cleared here, so a refresh keeps the old list on screen until the new one
    // arrives.
    LaunchedEffect(reload) {
        error = null
        try {
            users = api.onlineUsers()
        } catch (e: Exception) {
            error = e.message ?: "在线用户加载失败。"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(users?.let { "在线用户 (${it.size})" } ?: "在线用户") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回") } },
                actions = { IconButton(onClick = { reload++ }) { Icon(Icons.Rounded.Refresh, "刷新") } }
            )
        }
    ) { inner ->
        val list = users
        when {
            // A failed refresh over a loaded list keeps the list.
            error != null && list == null -> Column(Modifier.fillMaxSize().padding(inner), verticalArrangement = Arrangement.Center) {
                // Retry bumps the same key as the refresh button.
                ErrorBox(error!!) { reload++ }
            }
            list == null -> LoadingBox(Modifier.padding(inner))
            list.isEmpty() -> EmptyBox("当前没有在线用户", Modifier.padding(inner))
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(inner),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keyed by user id; a tapped row passes that id to onOpenUser.
                items(list, key = { it.id }) { user -> UserRowCard(user) { onOpenUser(user.id) } }
            }
        }
    }
}
