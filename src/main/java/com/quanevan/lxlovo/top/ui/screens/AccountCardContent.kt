/*
 * Renders the account section as a transparent Column of ListItem rows separated by faint
 * dividers: username, email and password, plus two extra rows while the profile's email is
 * unverified. All state arrives as MutableState holders owned by the caller. This code reads only
 * profile and passes the other holders on to the trailing buttons, which set open flags or launch
 * work in the given scope. Because profile.value is read during composition, replacing the User in
 * that holder recomposes the rows and adds or removes the verification rows.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.MarkEmailRead
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

import kotlinx.coroutines.CoroutineScope

/**
 * 账号、邮箱、密码各 ListItem 的卡片内容块。
 *
 * 只负责渲染；邮箱未验证时额外显示"验证邮箱"与"刷新"两项。
 */
@Composable
internal fun AccountCardContent(
    profile: MutableState<User>,
    emailOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    api: ApiClient,
    sendingVerify: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    onUserUpdated: ((User) -> Unit)?,
    refreshingEmail: MutableState<Boolean>,
    passwordOpen: MutableState<Boolean>,
) {
    // Top and Start are Column's default arrangement and alignment, so the rows stack from the top
    // with their content aligned to the leading edge.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each ListItem gets a transparent container colour, so the surrounding card's surface
        // shows through instead of the list item's own background.
        ListItem(
            headlineContent = { Text("用户名") },
            supportingContent = { ProfileSupporting(profile) },
            leadingContent = { ProfileLeadingIcon() },
            trailingContent = { ProfileTrailing(profile) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )

        // Dividers use outlineVariant at 40% alpha. Each one sits before the row it separates, so
        // no divider appears above the first row or below the last.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
        )

        ListItem(
            headlineContent = { Text("邮箱") },
            supportingContent = { EmailSupporting() },
            leadingContent = { EmailLeadingIcon() },
            trailingContent = { EmailChangeButton(emailOpen) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )

        // Reading emailVerified here makes this block recompose when profile changes. When it is
        // false, two rows go between email and password, each led by its own divider. Example: a
        // verified user gets three rows and two dividers, and an unverified user gets five rows
        // and four dividers.
        if (!profile.value.emailVerified) {
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
            )
            // The resend row's button gets the scope, API client, sendingVerify flag and snackbar.
            // Its busy flag lives in the caller, so the flag outlives this row leaving
            // composition.
            ListItem(
                headlineContent = { Text("验证邮箱") },
                supportingContent = {
                    Text(
                        text = "验证邮箱以接收发帖通知",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                leadingContent = { VerifyEmailLeadingIcon() },
                trailingContent = {
                    ResendVerificationButton(
                        scope = scope,
                        api = api,
                        sendingVerify = sendingVerify,
                        snackbar = snackbar,
                    )
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )

            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
            )
            // Unlike the resend row, this row also passes profile and the nullable onUserUpdated
            // through unchanged, so EmailRefreshButton can hand them to RefreshEmail together with
            // refreshingEmail.
            ListItem(
                headlineContent = { Text("已经验证？刷新") },
                supportingContent = {
                    Text(
                        text = "点击重新发送验证邮件（已验证用户会跳过）",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                },
                leadingContent = { EmailRefreshLeadingIcon() },
                trailingContent = {
                    EmailRefreshButton(
                        scope = scope,
                        api = api,
                        onUserUpdated = onUserUpdated,
                        refreshingEmail = refreshingEmail,
                        snackbar = snackbar,
                        profile = profile,
                    )
                },
                colors = ListItemDefaults.colors(containerColor = Color.Transparent),
            )
        }

        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
        )

        // The trailing button only sets passwordOpen to true. Nothing in this file reads that flag
        // or resets it.
        ListItem(
            headlineContent = { Text("修改密码") },
            supportingContent = {
                Text(
                    text = "定期修改密码，保护账号安全",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
            leadingContent = { PasswordLeadingIcon() },
            trailingContent = { PasswordOpenButton(passwordOpen = passwordOpen) },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

/** The username under the row title. */
@Composable
private fun ProfileSupporting(profile: MutableState<User>) {
    Text(profile.value.username)
}

/** The account row ends with the email status, the one thing the rows below act on. */
@Composable
private fun ProfileTrailing(profile: MutableState<User>) {
    EmailStatusLabel(profile.value)
}

/**
 * EmailSupporting takes no parameters, so the email row shows fixed helper text rather than the
 * address. It uses the same bodySmall and onSurfaceVariant style as the other supporting lines.
 */
@Composable
private fun EmailSupporting() {
    Text(
        text = "用于登录、找回密码和接收通知",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The leading icons pass a null contentDescription, which marks them as decorative so
 * accessibility services announce only the row text.
 */
@Composable
private fun ProfileLeadingIcon() { Icon(Icons.Outlined.Person, contentDescription = null) }

@Composable
private fun EmailLeadingIcon() { Icon(Icons.Outlined.Email, contentDescription = null) }

@Composable
private fun VerifyEmailLeadingIcon() { Icon(Icons.Outlined.MarkEmailRead, contentDescription = null) }

@Composable
private fun EmailRefreshLeadingIcon() { Icon(Icons.Outlined.Refresh, contentDescription = null) }

@Composable
private fun PasswordLeadingIcon() { Icon(Icons.Outlined.Lock, contentDescription = null) }
