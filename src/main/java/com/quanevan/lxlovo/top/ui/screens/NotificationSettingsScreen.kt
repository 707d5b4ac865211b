package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope

/** 通知设置内容 */
fun notificationSettingsContent(
    prefs: AppPrefs,
    onBackgroundNotificationsChanged: (Boolean) -> Unit,
    context: Context,
    user: User?,
    scope: CoroutineScope,
    api: ApiClient,
    onUserUpdated: (User) -> Unit,
    notifyComment: androidx.compose.runtime.MutableState<Boolean>,
    notifyMention: androidx.compose.runtime.MutableState<Boolean>,
    notifyMessage: androidx.compose.runtime.MutableState<Boolean>,
    notifySystem: androidx.compose.runtime.MutableState<Boolean>,
    notifyEmail: androidx.compose.runtime.MutableState<Boolean>,
    background: androidx.compose.runtime.MutableState<Boolean>,
    reminder: androidx.compose.runtime.MutableState<Boolean>,
    reminderMinutes: androidx.compose.runtime.MutableIntState,
    timeDialog: androidx.compose.runtime.MutableState<Boolean>,
    reminderApp: androidx.compose.runtime.MutableState<Boolean>,
    reminderEmail: androidx.compose.runtime.MutableState<Boolean>,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    snackbar: SnackbarHostState
): @Composable (PaddingValues) -> Unit = { p ->
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(p),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Items render in this order: notification toggles, then background and reminder settings,
        // then the save button.
        item { notifyToggles(notifyComment, notifyMention, notifyMessage, notifySystem, notifyEmail) }
        item { backgroundAndReminderSettings(prefs, onBackgroundNotificationsChanged, context, background, reminder, reminderMinutes, timeDialog, reminderApp, reminderEmail) }
        item {
            // Only these inputs are keys, so the lambda is rebuilt only when one of them changes.
            // The state holders are passed through and their values are read by saveSettings at
            // click time, so a click saves the current toggles.
            val onSave = remember(user, prefs, context, scope, api, onUserUpdated) {
                { saveSettings(user, prefs, context, scope, saving, reminder, reminderMinutes, reminderApp, reminderEmail, api, onUserUpdated, snackbar, notifyComment, notifyMention, notifyMessage, notifySystem, notifyEmail) }
            }
            // Disabled while saving is true or user is null, so a second save can't start during
            // one in progress, and nothing is saved without a user.
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving.value && user != null
            ) { saveButtonLabel(saving) }
        }
    }
}
