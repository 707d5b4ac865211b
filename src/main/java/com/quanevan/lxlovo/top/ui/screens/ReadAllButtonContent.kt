/*
 * Builds the content of a read-all text button that launches markNotificationsReadAndRefresh in
 * the given scope and is enabled only while a loaded page has unread notifications.
 */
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

private fun ReadAllButtonContent(
    coroutineScope: CoroutineScope,
    api: ApiClient,
    onRead: () -> Unit,
    key: MutableIntState,
    error: MutableState<String?>,
    data: MutableState<NotificationPage?>,
): @Composable RowScope.() -> Unit = {
    val page = data.value
    TextButton(
        onClick = { coroutineScope.launch { markNotificationsReadAndRefresh(api, onRead, key, error) } },
        enabled = page != null && page.unread > 0,
        content = { Text("全部已读") }
    )
}
