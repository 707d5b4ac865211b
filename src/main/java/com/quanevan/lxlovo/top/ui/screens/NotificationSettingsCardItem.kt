/*
 * Builds LazyColumn item content for the notification settings screen as composable lambdas over
 * state that the caller owns. The first overload wraps the five in-app switches of
 * NotificationSettingsSwitches in a SettingsCard. The second lays out background notifications,
 * the daily check-in reminder, its time row and two reminder channel switches. Every switch writes
 * into its passed MutableState. Only the background switch also persists to AppPrefs, and only the
 * reminder switch also schedules or cancels work.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.work.CheckinReminderScheduler

/**
 * The result is a lambda, so the switches object is built each time the item composes, and its
 * switches change only the given states.
 */
internal fun NotificationSettingsCardItem(
    notifyComment: MutableState<Boolean>,
    notifyMention: MutableState<Boolean>,
    notifyMessage: MutableState<Boolean>,
    notifySystem: MutableState<Boolean>,
    notifyEmail: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    SettingsCard(
        content = NotificationSettingsSwitches(
            notifyComment = notifyComment,
            notifyMention = notifyMention,
            notifyMessage = notifyMessage,
            notifySystem = notifySystem,
            notifyEmail = notifyEmail,
        )
    )
}

/** LazyColumn item with the background notification and check-in reminder settings. */
internal fun NotificationSettingsCardItem(
    prefs: AppPrefs,
    onBackgroundNotificationsChanged: (Boolean) -> Unit,
    context: Context,
    background: MutableState<Boolean>,
    reminder: MutableState<Boolean>,
    reminderMinutes: MutableIntState,
    timeDialog: MutableState<Boolean>,
    reminderApp: MutableState<Boolean>,
    reminderEmail: MutableState<Boolean>,
): @Composable LazyItemScope.() -> Unit = {
    SettingsCard {
        // Uses the same padding and style as the header in NotificationSettingsSwitches, so the
        // section titles of both cards line up.
        Text(
            "后台与签到提醒",
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, bottom = 4.dp),
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
        )
        // remember keeps one callback across recompositions and builds a new one only when prefs
        // or onBackgroundNotificationsChanged change.
        SwitchItem(
            title = "后台消息提醒",
            checked = background.value,
            onCheckedChange = remember(prefs, onBackgroundNotificationsChanged) {
                { enabled ->
                    background.value = enabled
                    // Local state changes first so the switch redraws at once. The pref is written
                    // before the callback, so the stored value already matches when the callback
                    // runs.
                    prefs.backgroundNotifications = enabled
                    onBackgroundNotificationsChanged(enabled)
                }
            },
        )
        SwitchItem(
            title = "每日签到提醒",
            checked = reminder.value,
            onCheckedChange = remember(context) {
                { enabled ->
                    reminder.value = enabled
                    // Turning the switch on schedules the check-in reminder and turning it off
                    // cancels it. Unlike the background switch, this lambda writes no preference.
                    if (enabled) CheckinReminderScheduler.schedule(context) else CheckinReminderScheduler.cancel(context)
                }
            },
        )
        // The row shows reminderMinutes as HH:MM, and its button only sets timeDialog to true;
        // reminderMinutes itself is never changed here.
        ListItem(
            headlineContent = reminderHeadlineContent,
            supportingContent = NotificationSettingsTimeText(reminderMinutes),
            leadingContent = reminderLeadingContent,
            trailingContent = NotificationSettingsTimeButton(timeDialog),
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        // These two switches only change local state. saveNotificationSettings reads them
        // along with the rest.
        SwitchItem("软件通知", reminderApp.value, remember { { reminderApp.value = it } })
        SwitchItem("邮箱通知", reminderEmail.value, remember { { reminderEmail.value = it } })
    }
}

/** Headline and icon of the reminder time row. */
private val reminderHeadlineContent: @Composable () -> Unit = { Text("提醒时间") }

/**
 * A null content description marks the clock icon as decorative, so accessibility services skip
 * it.
 */
private val reminderLeadingContent: @Composable () -> Unit = { Icon(Icons.Outlined.Schedule, null) }
