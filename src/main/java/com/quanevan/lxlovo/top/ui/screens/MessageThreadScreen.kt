/*
 * Shows a private-message thread with one other user and lets the viewer send messages, set a
 * remark and report messages. MessageThreadScreen keeps all screen state in remembered
 * MutableState values and hands those same objects to the helpers, so a write in send,
 * ReportMessagesDialog or the menu redraws the screen directly. The thread loads once per
 * reloadKey. After that, send appends the server's copy of each new message to the loaded thread
 * instead of reloading it. Texts meant for the viewer go through actionMessage, which a single
 * effect turns into snackbars; ChatSettingItem and MessageBubble are small composables for a menu
 * row and a message bubble.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.MessageItem
import com.quanevan.lxlovo.top.data.MessageThread
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.Avatar
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox
import com.quanevan.lxlovo.top.ui.formatTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One conversation: the bubbles as the chat switches in prefs say, the input row, and a menu with
 * the switches, the private remark for the other user and a report of chosen messages.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageThreadScreen(api: ApiClient, userId: Int, currentUser: User, prefs: AppPrefs, onBack: () -> Unit) {
    // Scope for sends, the remark save and the report; its coroutines are cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val data = remember { mutableStateOf<MessageThread?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    // The error view's retry bumps this value, and each change restarts the thread load below.
    val reloadKey = remember { mutableIntStateOf(0) }
    val text = remember { mutableStateOf("") }
    val inputFocused = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The three display switches read prefs only once, when first remembered; later changes in
    // prefs are not picked up by this screen.
    val showOtherAvatar = remember { mutableStateOf(prefs.chatShowOtherAvatar) }
    val showSelfAvatar = remember { mutableStateOf(prefs.chatShowSelfAvatar) }
    val showTime = remember { mutableStateOf(prefs.chatShowTime) }
    val menuOpen = remember { mutableStateOf(false) }
    val remark = remember { mutableStateOf("") }
    // remarkDraft is the dialog's editable copy, so cancelling the dialog leaves remark unchanged.
    val remarkDraft = remember { mutableStateOf("") }
    val remarkOpen = remember { mutableStateOf(false) }
    val reportOpen = remember { mutableStateOf(false) }
    // A one-shot snackbar text: set it, and the effect below shows it and then clears it.
    val actionMessage = remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()

    // data is not cleared here, so a failed reload over a loaded thread keeps the list on screen;
    // the spinner or error view appears only while no thread is loaded.
    LaunchedEffect(reloadKey.intValue) {
        loadError.value = null
        try {
            data.value = api.thread(userId)
        } catch (e: Exception) {
            loadError.value = e.message ?: "消息加载失败。"
        }
    }
    // The remark is the viewer's own note; a failure leaves the username as the title.
    LaunchedEffect(userId) { runCatching { api.messageRemark(userId) }.onSuccess { remark.value = it } }
    // Keeps the newest message in view after the load and each send.
    val count = data.value?.items?.size ?: 0
    // Example: a thread of 5 messages scrolls to index 4, and sending one more makes count 6 and
    // scrolls to index 5. An empty thread (count 0) does not scroll.
    LaunchedEffect(count) { if (count > 0) listState.scrollToItem(count - 1) }
    // showSnackbar suspends until the snackbar is dismissed, and only then is the value cleared;
    // clearing restarts this effect with null, which does nothing. A different text set while one
    // is shown cancels the wait and shows the new text, but setting the same text again does not
    // restart the effect.
    LaunchedEffect(actionMessage.value) {
        actionMessage.value?.let { snackbar.showSnackbar(it) }
        actionMessage.value = null
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    val name = data.value?.user?.username.orEmpty()
                    Column {
                        // The title uses the remark if it is not blank, then the username, then
                        // the fixed fallback. Example: remark A and username B show A, with B in
                        // small text under it.
                        Text(remark.value.ifBlank { name.ifBlank { "私信" } })
                        if (remark.value.isNotBlank() && name.isNotBlank()) {
                            Text(name, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                        }
                    }
                },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") } },
                actions = { MessageThreadTopBarActions(menuOpen, prefs, showOtherAvatar, showSelfAvatar, showTime, remark, remarkDraft, remarkOpen, reportOpen) },
            )
        },
        bottomBar = {
            Column {
                error.value?.let {
                    Text(it, Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                }
                // MessageThreadInputRow is built from the shared state, and the function it
                // returns is invoked here to draw the row.
                MessageThreadInputRow(scope, api, userId, inputFocused, text, sending, data, error)()
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        val thread = data.value
        // Branch order matters: the error view shows only while no thread exists, then a spinner,
        // and otherwise the list, even if a later reload failed.
        when {
            thread == null && loadError.value != null -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                ErrorBox(loadError.value!!, onRetry = { reloadKey.intValue++ })
            }
            thread == null -> LoadingBox(Modifier.padding(padding))
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(padding),
                state = listState,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val messages = thread.items
                // Built from this thread's items, so the item count and the rows come from the
                // same list.
                val content = MessageListItemContent(messages, currentUser, data, showSelfAvatar, showOtherAvatar, showTime)
                // Keys are message ids, which must be unique within the thread for the lazy list;
                // they let rows keep their place when a sent message is appended.
                items(messages.size, key = { messages[it].id }) { index -> content(this, index) }
            }
        }
    }

    // The remark dialog caps the draft at 20 characters, so extra typed or pasted characters are
    // dropped. Its confirm button runs SaveRemarkAction in scope with the draft, the remark,
    // actionMessage and remarkOpen.
    if (remarkOpen.value) {
        AlertDialog(
            onDismissRequest = { remarkOpen.value = false },
            title = { Text("备注该会话") },
            text = {
                OutlinedTextField(
                    value = remarkDraft.value,
                    onValueChange = { remarkDraft.value = it.take(20) },
                    label = { Text("备注名") },
                    singleLine = true,
                )
            },
            confirmButton = { TextButton(onClick = { scope.launch { SaveRemarkAction(api, userId, remarkDraft, remark, actionMessage, remarkOpen)() } }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { remarkOpen.value = false }) { Text("取消") } },
        )
    }
    if (reportOpen.value) {
        // Only messages whose senderId equals userId, which are the other user's, are offered; the
        // viewer's own messages never appear in the report list.
        ReportMessagesDialog(scope, api, userId, data.value?.items.orEmpty().filter { it.senderId == userId }, reportOpen, actionMessage)
    }
}

/**
 * Picks the other user's messages to report and a reason; sends them with api.reportMessages and
 * shows the server's answer.
 */
@Composable
private fun ReportMessagesDialog(
    scope: CoroutineScope,
    api: ApiClient,
    userId: Int,
    messages: List<MessageItem>,
    reportOpen: MutableState<Boolean>,
    actionMessage: MutableState<String?>,
) {
    // This state is remembered inside the dialog, so each opening starts with no messages chosen
    // and an empty reason.
    val chosen = remember { mutableStateListOf<Int>() }
    val reason = remember { mutableStateOf("") }
    val reporting = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { reportOpen.value = false },
        title = { Text("举报消息") },
        text = {
            Column {
                Text("选择要举报的消息", style = MaterialTheme.typography.labelMedium)
                Column(Modifier.heightIn(max = 240.dp).verticalScroll(rememberScrollState())) {
                    messages.forEach { msg ->
                        val picked = msg.id in chosen
                        // The whole row toggles the message id in chosen; the checkbox has no
                        // handler of its own and only mirrors picked.
                        Row(
                            Modifier.fillMaxWidth().clickable { if (picked) chosen.remove(msg.id) else chosen.add(msg.id) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(checked = picked, onCheckedChange = null)
                            Text(msg.content, maxLines = 2)
                        }
                    }
                }
                OutlinedTextField(value = reason.value, onValueChange = { reason.value = it }, label = { Text("举报原因") }, minLines = 2)
            }
        },
        confirmButton = {
            TextButton(
                enabled = chosen.isNotEmpty() && reason.value.isNotBlank() && !reporting.value,
                onClick = {
                    reporting.value = true
                    scope.launch {
                        try {
                            // chosen is copied to a plain list for the call. The server's reply
                            // text becomes the snackbar message, and the dialog closes.
                            actionMessage.value = api.reportMessages(userId, chosen.toList(), reason.value.trim())
                            reportOpen.value = false
                        } catch (e: Exception) {
                            // On failure the dialog stays open with its choices, so the user can
                            // submit again.
                            actionMessage.value = e.message ?: "举报失败"
                        } finally {
                            reporting.value = false
                        }
                    }
                },
            ) { Text("提交举报") }
        },
        dismissButton = { TextButton(onClick = { reportOpen.value = false }) { Text("取消") } },
    )
}

/** One chat bubble: own messages on the right, the avatar beside it and the time under it when shown. */
@Composable
internal fun MessageBubble(message: MessageItem, isFromMe: Boolean, avatarUrl: String, displayName: String, showAvatar: Boolean, showTime: Boolean) {
    // Own messages align to the end with the avatar after the bubble, and the other user's align
    // to the start with the avatar before it; bubbles are at most 260dp wide.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (isFromMe) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        if (!isFromMe && showAvatar) {
            Avatar(displayName, avatarUrl, size = 36.dp)
            Spacer(Modifier.width(8.dp))
        }
        Column(horizontalAlignment = if (isFromMe) Alignment.End else Alignment.Start, modifier = Modifier.widthIn(max = 260.dp)) {
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = if (isFromMe) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHigh,
                contentColor = if (isFromMe) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface,
            ) {
                Text(message.content, Modifier.padding(horizontal = 14.dp, vertical = 9.dp), style = MaterialTheme.typography.bodyMedium)
            }
            if (showTime) {
                Text(formatTime(message.createdAt), Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
            }
        }
        if (isFromMe && showAvatar) {
            Spacer(Modifier.width(8.dp))
            Avatar(displayName, avatarUrl, size = 36.dp)
        }
    }
}

/** A display switch in the thread menu; the whole row toggles it. */
@Composable
internal fun ChatSettingItem(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // onChange receives the inverse of checked, and the caller stores the new value; the checkbox
    // ignores taps, so only the row click changes it.
    DropdownMenuItem(
        text = { Text(title) },
        onClick = { onChange(!checked) },
        trailingIcon = { Checkbox(checked = checked, onCheckedChange = null, modifier = Modifier.size(24.dp)) },
    )
}

/**
 * Sends the trimmed text and appends the server's copy to the thread; blank text and a send
 * already running are ignored. A failure keeps the text and shows the error.
 */
internal fun send(
    scope: CoroutineScope,
    text: MutableState<String>,
    sending: MutableState<Boolean>,
    api: ApiClient,
    userId: Int,
    data: MutableState<MessageThread?>,
    error: MutableState<String?>,
) {
    // Trimming first means text made only of spaces counts as blank and is never sent.
    val content = text.value.trim()
    // The sending flag blocks a second send while the first is in flight, so a double tap sends
    // once.
    if (content.isBlank() || sending.value) return
    sending.value = true
    scope.launch {
        try {
            val sent = api.sendMessage(userId, content)
            // The new message is appended locally rather than reloading the thread; the change in
            // count then scrolls the screen's list to it.
            data.value = data.value?.let { it.copy(items = it.items + sent) }
            text.value = ""
            error.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "发送失败"
        } finally {
            sending.value = false
        }
    }
}
