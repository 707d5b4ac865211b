/*
 * Fills the settings card according to whether a user is signed in. With no user it shows a single
 * login row. Otherwise it shows the user row with a logout button, an optional restriction notice,
 * then the account and appeal rows, with dividers between them. Logout and appeal dialog
 * visibility live in MutableStates owned by the caller, and this code only ever sets them to true.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Login
import androidx.compose.material.icons.rounded.Block
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.quanevan.lxlovo.top.data.User

@Composable
private fun LoginPrompt(onLogin: () -> Unit) {
    // The whole row is clickable and forwards to onLogin.
    ListItem(
        headlineContent = { Text("未登录") }, modifier = Modifier.clickable(onClick = onLogin),
        supportingContent = { Text("登录 / 注册，管理账号与推送偏好") },
        leadingContent = { Icon(Icons.Rounded.Person, null) },
        trailingContent = { Icon(Icons.AutoMirrored.Rounded.Login, null) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
internal fun SettingsCardContent(
    user: User?,
    onLogin: () -> Unit,
    onAccount: () -> Unit,
    logoutDialog: MutableState<Boolean>,
    appealOpen: MutableState<Boolean>,
) {
    // A null user is treated as signed out.
    if (user == null) {
        LoginPrompt(onLogin)
    } else {
        ListItem(
            headlineContent = { UserHeadline(user) },
            supportingContent = { UserSupporting(user) },
            leadingContent = { UserLeading(user) },
            trailingContent = { LogoutTrailing(logoutDialog) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
        // Restriction notice, shown only while the account is banned or muted
        if (user.status == "banned" || user.isMuted) {
            // This divider is drawn only together with the notice, so a hidden notice leaves no
            // doubled divider.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            ListItem(
                headlineContent = { BannedHeadline(user) },
                supportingContent = { BannedStatusText(user) },
                leadingContent = { Icon(Icons.Rounded.Block, null, tint = MaterialTheme.colorScheme.error) },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        AccountRow(onAccount)
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
        // The appeal row appears for every signed-in user, not only restricted ones. Tapping it
        // sets appealOpen to true.
        AppealRow(onOpen = remember { { appealOpen.value = true } })
    }
}
