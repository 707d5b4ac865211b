/*
 * Renders a card of three switch rows for the settings screen: in-app browser, sharing with the
 * title, and background notifications. The first two switches write both a caller-supplied
 * MutableState and the matching AppPrefs property from their change callback. The row redraws from
 * that state, and the stored value holds the choice. The notifications switch gets only its state
 * and the caller's callback, with no AppPrefs, so storing that choice is left to the caller.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.quanevan.lxlovo.top.data.AppPrefs

/**
 * All three states are owned by the caller. This class reads and writes them but never creates or
 * remembers them.
 */
internal class BasicSettingsItem(
    private val prefs: AppPrefs,
    private val inAppBrowser: MutableState<Boolean>,
    private val copyShareTitle: MutableState<Boolean>,
    private val onBackgroundNotificationsChanged: (Boolean) -> Unit,
    private val backgroundNotifications: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsCard {
            // A transparent container lets the enclosing card's background show through every row,
            // instead of ListItem's default container color.
            ListItem(
                headlineContent = { Text("应用内浏览器") },
                supportingContent = { Text("在应用内打开帖子和帖子里的外链") },
                leadingContent = { Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null) },
                trailingContent = { AppBrowserSettingContent(prefs, inAppBrowser) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            ListItem(
                headlineContent = { Text("复制和分享标题") },
                supportingContent = { Text("分享时附带标题，但复制链接只复制链接") },
                leadingContent = { Icon(Icons.Outlined.Share, contentDescription = null) },
                trailingContent = { CopyShareTitleSettingContent(prefs, copyShareTitle) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            // NotificationsSwitch is given no AppPrefs, only the state and the callback, so any
            // storing of this choice happens outside this file.
            ListItem(
                headlineContent = { Text("后台通知") },
                supportingContent = { Text("应用不发后台轮询，仅接收应用推送事件") },
                leadingContent = { Icon(Icons.Outlined.Notifications, contentDescription = null) },
                trailingContent = {
                    NotificationsSwitch(
                        onBackgroundNotificationsChanged = onBackgroundNotificationsChanged,
                        backgroundNotifications = backgroundNotifications,
                    )
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
    }
}

/** The in-app browser switch: the screen's state and the stored preference change together. */
@Composable
private fun AppBrowserSettingContent(prefs: AppPrefs, inAppBrowser: MutableState<Boolean>) {
    // The Switch is controlled: checked comes from the state, so without the assignment to
    // inAppBrowser.value the switch would not move when tapped.
    Switch(checked = inAppBrowser.value, onCheckedChange = { inAppBrowser.value = it; prefs.useInAppBrowser = it })
}

/** The copy-title-when-sharing switch, stored at once. */
@Composable
private fun CopyShareTitleSettingContent(prefs: AppPrefs, copyShareTitle: MutableState<Boolean>) {
    // The preference is written only when the user toggles, so whatever value the caller first put
    // in the state is never copied to prefs here.
    Switch(checked = copyShareTitle.value, onCheckedChange = { copyShareTitle.value = it; prefs.copyShareTitle = it })
}
