/*
 * Shows an editable list of notification switches and a check-in reminder, and saves them in two
 * places. The five notification flags start from the loaded user and go to the server through
 * `updateProfile`. The reminder settings start from `AppPrefs` and are stored there, and the
 * reminder is scheduled or cancelled through `CheckinReminderScheduler`. The reminder time is kept
 * as minutes since midnight and shown or edited as hour and minute. `notificationSettingsContent`
 * and `saveNotificationSettings` do the same with state holders owned by the caller, so another
 * screen can host the list.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.work.CheckinReminderScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Screen-level form whose switch values live in `remember` slots, so they are read from
 * `currentUser` and prefs once, on first composition. Later changes to `currentUser` do not reset
 * them. Nothing reaches prefs or the server until Save is pressed, except the reminder time
 * changed in the dialog while the reminder is on.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationSettingsScreen(
    api: ApiClient,
    prefs: AppPrefs,
    currentUser: User?,
    onBack: () -> Unit,
    onRequestPermission: (Boolean) -> Unit,
    onSaved: (User) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // With no user loaded each flag shows true, but `save()` then returns early, so these defaults
    // are never sent.
    var notifyComment by remember { mutableStateOf(currentUser?.notifyComment ?: true) }
    var notifyMention by remember { mutableStateOf(currentUser?.notifyMention ?: true) }
    var notifyMessage by remember { mutableStateOf(currentUser?.notifyMessage ?: true) }
    var notifySystem by remember { mutableStateOf(currentUser?.notifySystem ?: true) }
    var notifyEmail by remember { mutableStateOf(currentUser?.notifyEmail ?: true) }
    var backgroundNotifications by remember { mutableStateOf(prefs.backgroundNotifications) }
    var checkinReminderEnabled by remember { mutableStateOf(prefs.checkinReminderEnabled) }
    // Minutes since midnight, for example 510 means 08:30.
    var reminderMinutes by remember { mutableIntStateOf(prefs.checkinReminderMinutes) }
    var checkinReminderApp by remember { mutableStateOf(prefs.checkinReminderApp) }
    var checkinReminderEmail by remember { mutableStateOf(prefs.checkinReminderEmail) }
    var timeDialog by remember { mutableStateOf(false) }
    // Set for the length of a save so a second tap while the request is pending is ignored.
    var saving by remember { mutableStateOf(false) }

    // Stores the reminder settings locally, then sends the notification flags to the server.
    fun save() {
        // Copied into a local val so the null check below smart-casts it for use inside the
        // coroutine.
        val user = currentUser
        if (user == null || saving) return
        saving = true
        // Prefs are written before `schedule`, since the scheduler reads its settings from there.
        prefs.checkinReminderEnabled = checkinReminderEnabled
        prefs.checkinReminderMinutes = reminderMinutes
        prefs.checkinReminderApp = checkinReminderApp
        prefs.checkinReminderEmail = checkinReminderEmail
        // Scheduling happens at once on the main thread, so the local reminder change stands even
        // if the server request below fails.
        if (checkinReminderEnabled) {
            CheckinReminderScheduler.schedule(context)
        } else {
            CheckinReminderScheduler.cancel(context)
        }
        // Uses the composition's scope, so leaving the screen cancels the request. The finally
        // block still runs in that case.
        scope.launch {
            try {
                // Bio, badge and visibility fields are copied from the loaded user unchanged, so
                // only the five notification flags differ from the user's stored profile.
                val updated = api.updateProfile(
                    bio = user.bio,
                    showOfficialBadge = user.showOfficialBadge,
                    notifyComment = notifyComment,
                    notifyMention = notifyMention,
                    notifyMessage = notifyMessage,
                    notifySystem = notifySystem,
                    notifyEmail = notifyEmail,
                    showFollowing = user.showFollowing,
                    showFollowers = user.showFollowers,
                    showFavorites = user.showFavorites
                )
                // The caller gets the user object returned by the server, not a local copy with
                // the new flags.
                onSaved(updated)
                snackbar.showSnackbar("消息设置已保存")
            } catch (e: Exception) {
                // Shows the exception's own message, or the fallback text when it has none.
                snackbar.showSnackbar(e.message ?: "保存失败")
            } finally {
                // Cleared on success and on failure alike, so the form can be saved again.
                saving = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("消息设置") },
                navigationIcon = { TextButton(onClick = onBack) { Text("返回") } }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            SettingsCard {
                SwitchItem("评论通知", notifyComment) { notifyComment = it }
                SwitchItem("提到我的", notifyMention) { notifyMention = it }
                SwitchItem("私信通知", notifyMessage) { notifyMessage = it }
                SwitchItem("系统通知", notifySystem) { notifySystem = it }
                SwitchItem("邮件通知", notifyEmail) { notifyEmail = it }
                // Updates the switch and hands the new value to the caller, which handles the
                // permission request for it.
                SwitchItem("后台通知", backgroundNotifications) {
                    backgroundNotifications = it
                    onRequestPermission(it)
                }
                SwitchItem("签到提醒", checkinReminderEnabled) { checkinReminderEnabled = it }
                TextButton(onClick = { timeDialog = true }) {
                    // Splits the stored minutes into hour and minute, for example 845 becomes
                    // "14:05".
                    Text("提醒时间 %02d:%02d".format(reminderMinutes / 60, reminderMinutes % 60))
                }
                SwitchItem("应用内提醒", checkinReminderApp) { checkinReminderApp = it }
                SwitchItem("邮件提醒", checkinReminderEmail) { checkinReminderEmail = it }
            }
            // Not disabled while saving. `save()` itself ignores taps made during a save.
            Button(onClick = { save() }) { Text("保存") }
        }
    }
    // Composed after the Scaffold, so it draws on top of the whole screen.
    if (timeDialog) {
        // The picker state is created each time the dialog opens, so it always starts at the
        // current reminder time.
        val timeState = rememberTimePickerState(
            initialHour = reminderMinutes / 60,
            initialMinute = reminderMinutes % 60,
            is24Hour = true
        )
        // Confirm turns the picked time back into minutes, for example 14:05 gives 14 * 60 + 5 =
        // 845. When the reminder is off, the new time stays in memory until Save writes it to
        // prefs.
        AlertDialog(
            onDismissRequest = { timeDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    reminderMinutes = timeState.hour * 60 + timeState.minute
                    timeDialog = false
                    if (checkinReminderEnabled) {
                        // Reschedules right away when the reminder is on, without waiting for
                        // Save; the scheduler reads the time from prefs.
                        prefs.checkinReminderMinutes = reminderMinutes
                        CheckinReminderScheduler.schedule(context)
                    }
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { timeDialog = false }) { Text("取消") } },
            title = { Text("提醒时间") },
            text = { TimePicker(state = timeState) }
        )
    }
}

/**
 * The rounded card that groups settings rows. With a title it is a padded form card under that
 * title, as the profile editor uses it.
 */
@Composable
internal fun SettingsCard(title: String? = null, content: @Composable () -> Unit) {
    // A full-width surface with 24dp corners that uses the theme's low container colour as the
    // card background.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        // Without a title the content gets no padding, so list rows reach the card edges.
        if (title == null) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { content() }
        } else {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                content()
            }
        }
    }
}

/**
 * A stateless settings row: the caller owns `checked` and must update it in `onCheckedChange`. A
 * transparent container lets the card colour show through.
 */
@Composable
internal fun SwitchItem(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = { Switch(checked = checked, onCheckedChange = onCheckedChange) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/** 通知设置内容 */
fun notificationSettingsContent(
    prefs: AppPrefs,
    onBackgroundNotificationsChanged: (Boolean) -> Unit,
    context: Context,
    user: User?,
    scope: CoroutineScope,
    api: ApiClient,
    onUserUpdated: (User) -> Unit,
    notifyComment: MutableState<Boolean>,
    notifyMention: MutableState<Boolean>,
    notifyMessage: MutableState<Boolean>,
    notifySystem: MutableState<Boolean>,
    notifyEmail: MutableState<Boolean>,
    background: MutableState<Boolean>,
    reminder: MutableState<Boolean>,
    reminderMinutes: MutableIntState,
    timeDialog: MutableState<Boolean>,
    reminderApp: MutableState<Boolean>,
    reminderEmail: MutableState<Boolean>,
    saving: MutableState<Boolean>,
    snackbar: SnackbarHostState
): @Composable (PaddingValues) -> Unit = { p ->
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(p),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The first card item receives the holders for the five flags that are sent to the server.
        item(content = NotificationSettingsCardItem(notifyComment, notifyMention, notifyMessage, notifySystem, notifyEmail))
        // The second card item receives the background and reminder holders that are kept in
        // prefs.
        item(content = NotificationSettingsCardItem(prefs, onBackgroundNotificationsChanged, context, background, reminder, reminderMinutes, timeDialog, reminderApp, reminderEmail))
        item {
            // Only these inputs are keys, so the lambda is rebuilt only when one of them changes.
            // The state holders are passed through; saveNotificationSettings reads their values at
            // click time, so a click saves the current toggles.
            val onSave = remember(user, prefs, context, scope, api, onUserUpdated) {
                { saveNotificationSettings(user, prefs, context, scope, saving, reminder, reminderMinutes, reminderApp, reminderEmail, api, onUserUpdated, snackbar, notifyComment, notifyMention, notifyMessage, notifySystem, notifyEmail) }
            }
            // Disabled while a save runs or with no user, matching the guard at the start of
            // `saveNotificationSettings`. The button content is given the `saving` holder.
            Button(
                onClick = onSave,
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving.value && user != null,
                content = SaveButtonContent(saving)
            )
        }
    }
}

/**
 * The state-holder form of the screen's save(): stores the reminder settings and schedules or
 * cancels the reminder, then sends the notification flags with the user's other flags unchanged.
 */
internal fun saveNotificationSettings(
    user: User?,
    prefs: AppPrefs,
    context: Context,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    reminder: MutableState<Boolean>,
    reminderMinutes: MutableIntState,
    reminderApp: MutableState<Boolean>,
    reminderEmail: MutableState<Boolean>,
    api: ApiClient,
    onUserUpdated: (User) -> Unit,
    snackbar: SnackbarHostState,
    notifyComment: MutableState<Boolean>,
    notifyMention: MutableState<Boolean>,
    notifyMessage: MutableState<Boolean>,
    notifySystem: MutableState<Boolean>,
    notifyEmail: MutableState<Boolean>,
) {
    // No user or a save already running means nothing is written and no request is sent.
    if (user == null || saving.value) return
    // Set before the coroutine starts, so a second click in the same frame already sees it and
    // returns.
    saving.value = true
    prefs.checkinReminderEnabled = reminder.value
    // The minutes are read from `intValue`, so the time picked in the dialog is what gets stored.
    prefs.checkinReminderMinutes = reminderMinutes.intValue
    prefs.checkinReminderApp = reminderApp.value
    prefs.checkinReminderEmail = reminderEmail.value
    // Prefs are updated before this call, so the scheduler sees the new enabled state and time.
    if (reminder.value) CheckinReminderScheduler.schedule(context) else CheckinReminderScheduler.cancel(context)
    // Runs in the caller's scope, so the caller's lifetime decides whether the request is
    // cancelled.
    scope.launch {
        try {
            // The flag holders are read when the coroutine body runs, and the non-notification
            // fields come from `user` unchanged.
            val updated = api.updateProfile(
                bio = user.bio,
                showOfficialBadge = user.showOfficialBadge,
                notifyComment = notifyComment.value,
                notifyMention = notifyMention.value,
                notifyMessage = notifyMessage.value,
                notifySystem = notifySystem.value,
                notifyEmail = notifyEmail.value,
                showFollowing = user.showFollowing,
                showFollowers = user.showFollowers,
                showFavorites = user.showFavorites
            )
            // The caller receives the user returned by the server and is expected to refresh its
            // copy from it.
            onUserUpdated(updated)
            snackbar.showSnackbar("消息设置已保存")
        } catch (e: Exception) {
            // Any exception from the request ends up here and is shown to the user rather than
            // thrown.
            snackbar.showSnackbar(e.message ?: "保存失败")
        } finally {
            // Always cleared, which re-enables the Save button whether the request succeeded or
            // failed.
            saving.value = false
        }
    }
}
