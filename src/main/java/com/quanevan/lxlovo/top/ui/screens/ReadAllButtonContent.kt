package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.NotificationPage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ReadAllButtonContent(
    private val coroutineScope: CoroutineScope,
    private val api: ApiClient,
    private val onRead: () -> Unit,
    private val key: MutableIntState,
    private val error: MutableState<String?>,
    private val data: MutableState<NotificationPage?>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(p1: RowScope) {
        // Reading data.value here makes the button recompose when the page changes.
        val page = data.value
        // Disabled while no page is loaded or nothing is unread; each click launches its own
        // coroutine in coroutineScope.
        TextButton(
            onClick = { coroutineScope.launch { markNotificationsReadAndRefresh(api, onRead, key, error) } },
            enabled = page != null && page.unread > 0,
            content = { Text("全部已读") }
        )
    }
}
