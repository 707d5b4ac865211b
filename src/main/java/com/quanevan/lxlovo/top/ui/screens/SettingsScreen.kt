/*
 * Builds the settings list from row helpers and shares plain MutableState holders with them. The
 * holders carry the dialog flags and the three switch values, so a row can open a dialog or flip a
 * switch. The logout and appeal dialogs are drawn after the Scaffold and read those same flags. An
 * appeal moves from AppealDialog's reason field to onSubmit, which calls api.appealCreate here. On
 * success the dialog closes and a snackbar shows; on failure the message goes back to the dialog
 * through its onError callback. On opening, the session user is refreshed once and handed up
 * through onUserUpdated.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.launch

/**
 * Settings: the account (or the login prompt), the local switches, notifications, updates and the
 * legal pages. Logging out, opening screens and checking for updates belong to the caller; this
 * screen asks for the logout confirmation and sends the ban appeal itself.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    api: ApiClient,
    prefs: AppPrefs,
    currentUser: User?,
    checkingUpdate: Boolean,
    snackbar: SnackbarHostState,
    onBack: () -> Unit,
    onOpenAuth: () -> Unit,
    onLogout: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenVerify: () -> Unit,
    onOpenLegal: () -> Unit,
    onRequestNotificationPermission: (Boolean) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onCheckUpdate: () -> Unit,
    onOpenUpdateLog: () -> Unit,
    onUserUpdated: (User) -> Unit,
) {
    // Used only by LegalCardItem.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flags are handed to SettingsCardItem, which sets them; the dialogs at the end of this
    // function read them.
    val logoutDialog = remember { mutableStateOf(false) }
    val appealOpen = remember { mutableStateOf(false) }
    // Seeded from prefs when the screen first composes. backgroundNotifications goes to both
    // BasicSettingsItem and NotificationsCard, so the two rows show one shared value.
    val inAppBrowser = remember { mutableStateOf(prefs.useInAppBrowser) }
    val copyShareTitle = remember { mutableStateOf(prefs.copyShareTitle) }
    val backgroundNotifications = remember { mutableStateOf(prefs.backgroundNotifications) }

    // The ban and mute shown here come from the session user, so it is fetched once on opening; a
    // failure keeps the user the caller has.
    LaunchedEffect(currentUser?.id) {
        // Keyed by id, not by the user object, so the fresh user passed to onUserUpdated (same id)
        // does not start the fetch again. A null user fetches nothing.
        if (currentUser != null) runCatching { api.me().user }.onSuccess(onUserUpdated)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Gets the two dialog holders, so the account card is where logout and appeal start.
            item { SettingsCardItem(currentUser, onOpenAuth, onOpenAccount, logoutDialog, appealOpen) }
            item {
                SettingsCard {
                    // The whole row is the tap target, and the transparent container lets the
                    // card's background show through.
                    ListItem(
                        headlineContent = { Text("认证") },
                        modifier = Modifier.clickable(onClick = onOpenVerify),
                        supportingContent = { Text("申请用户认证、赞助认证或内测认证") },
                        leadingContent = { Icon(Icons.Outlined.Verified, contentDescription = null) },
                        trailingContent = { Icon(Icons.Outlined.KeyboardArrowRight, contentDescription = null) },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            }
            item {
                // onRequestNotificationPermission goes to both this card and NotificationsCard, so
                // either switch can ask for the permission.
                with(BasicSettingsItem(prefs, inAppBrowser, copyShareTitle, onRequestNotificationPermission, backgroundNotifications)) { Content() }
            }
            item { NotificationsCard(backgroundNotifications, onRequestNotificationPermission, onOpenNotificationSettings) }
            item { with(CheckUpdateItem(checkingUpdate, onCheckUpdate, onOpenUpdateLog)) { Content() } }
            // LegalCardItem returns a function of the item scope, called here with this; it also
            // receives the in-app browser switch.
            item { LegalCardItem(onOpenLegal, context, inAppBrowser)(this) }
        }
    }

    // Confirm closes the dialog before calling onLogout; dismissing or cancel only closes it.
    if (logoutDialog.value) {
        AlertDialog(
            onDismissRequest = { logoutDialog.value = false },
            title = { Text("退出登录") },
            text = { Text("确定要退出当前账号吗？") },
            confirmButton = {
                TextButton(onClick = {
                    logoutDialog.value = false
                    onLogout()
                }) { Text("退出", color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { logoutDialog.value = false }) { Text("取消") } },
        )
    }
    // The dialog also needs a session user. If currentUser turns null while it is open, the dialog
    // disappears although appealOpen stays true.
    if (appealOpen.value && currentUser != null) {
        AppealDialog(
            // A mute is appealed as such; anything else is a ban appeal, the server's default.
            type = if (currentUser.status != "banned" && currentUser.isMuted) "mute" else "ban",
            onDismiss = { appealOpen.value = false },
            onSubmit = { type, reason, onError ->
                scope.launch {
                    // On success the dialog closes before showSnackbar, which suspends until the
                    // snackbar is gone; the server's message is what the snackbar shows.
                    try {
                        val message = api.appealCreate(reason, type)
                        appealOpen.value = false
                        snackbar.showSnackbar(message)
                    } catch (e: Exception) {
                        // A failure with no message still gives the dialog text to show.
                        onError(e.message ?: "提交失败")
                    }
                }
            },
        )
    }
}

/**
 * The appeal form. The reason goes to the server as typed; its refusal (no restriction, too short,
 * one already pending) is shown in the dialog, which stays open for another try.
 */
@Composable
private fun AppealDialog(type: String, onDismiss: () -> Unit, onSubmit: (type: String, reason: String, onError: (String) -> Unit) -> Unit) {
    // Both reset each time the dialog opens, because closing removes it from composition and drops
    // the remembered values.
    var reason by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("提交申诉") },
        text = {
            Column {
                // The explanation follows the type chosen by the caller: "mute" gets the mute
                // text, any other value the ban text.
                Text(if (type == "mute") "对禁言提出申诉，管理员会通过你的登录邮箱回复。" else "对封禁提出申诉，管理员会通过你的登录邮箱回复。", style = MaterialTheme.typography.bodySmall)
                // Input is cut to 1000 characters, so a longer paste keeps only its first 1000.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it.take(1000) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("申诉理由") },
                    minLines = 3,
                )
                // Shown under the field until the next submit clears it.
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { TextButton(onClick = { error = null; onSubmit(type, reason.trim()) { error = it } }) { Text("提交") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
