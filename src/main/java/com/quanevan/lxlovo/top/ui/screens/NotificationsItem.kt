/*
 * Builds a settings card with two notification rows split by a faint divider. The first row is
 * tappable and hands off to onNotificationSettings. The second holds a switch bound to
 * backgroundNotifications. The switch writes that shared state and then reports the new value
 * through onBackgroundNotificationsChanged. The caller therefore owns both the flag and whatever
 * happens when it changes.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.OpenInNew
import androidx.compose.material.icons.rounded.Notifications
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.R

@Composable
fun NotificationsCard(
    backgroundNotifications: MutableState<Boolean>,
    onBackgroundNotificationsChanged: (Boolean) -> Unit,
    onNotificationSettings: () -> Unit,
) {
    SettingsCard {
        // Only this row has a click modifier. The small trailing icon is just a visual cue.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_notification_settings)) },
            modifier = Modifier.clickable(onClick = onNotificationSettings),
            supportingContent = { Text(stringResource(R.string.settings_notification_settings_desc)) },
            leadingContent = { Icon(Icons.Rounded.Notifications, null) },
            trailingContent = { Icon(Icons.AutoMirrored.Rounded.OpenInNew, null, modifier = Modifier.size(16.dp)) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        // The outline colour at 40% alpha matches the dividers in the account card.
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        // This row has no click modifier, so only the switch itself toggles the setting.
        ListItem(
            headlineContent = { Text(stringResource(R.string.settings_background_notifications)) },
            supportingContent = { Text(stringResource(R.string.settings_background_notifications_desc)) },
            trailingContent = { NotificationsSwitch(onBackgroundNotificationsChanged, backgroundNotifications) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}
