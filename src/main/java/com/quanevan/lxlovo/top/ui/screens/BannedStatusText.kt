/*
 * Supplies the pieces of the signed-in settings card: account and appeal rows, the user's name,
 * handle and avatar, a logout button, and a notice for restricted accounts. Each piece renders
 * from a User or a callback alone and keeps no state of its own. LogoutTrailing only sets a
 * caller-owned flag that asks for the logout dialog. The notice text is built from whichever ban
 * and mute fields are filled in.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.quanevan.lxlovo.top.R
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.formatChineseDate

@Composable
internal fun AccountRow(onAccount: () -> Unit) {
    // The whole row is the click target. The transparent container lets the enclosing card's
    // background show through, and every row here uses the same setting.
    ListItem(
        headlineContent = { Text("设置") },
        modifier = Modifier.clickable(onClick = onAccount),
        supportingContent = { Text("昵称、头像、用户名、邮箱、密码等") },
        leadingContent = { Icon(Icons.Rounded.Settings, null) },
        trailingContent = { Icon(Icons.Rounded.ChevronRight, null) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
internal fun AppealRow(onOpen: () -> Unit) {
    // Tapping only calls onOpen. Opening the appeal form is left to the caller.
    ListItem(
        headlineContent = { Text("提交申诉") },
        modifier = Modifier.clickable(onClick = onOpen),
        supportingContent = { Text("账号被封禁时，通过你的登录邮箱提交申诉") },
        leadingContent = { Icon(Icons.Rounded.Gavel, null) },
        trailingContent = { Icon(Icons.Rounded.ChevronRight, null) },
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

@Composable
internal fun UserHeadline(user: User) {
    // A blank username counts as missing and shows the generic unnamed label.
    Text(user.username.takeIf { it.isNotBlank() } ?: stringResource(R.string.common_unnamed))
}

@Composable
internal fun UserSupporting(user: User) {
    // A non-blank username such as "alice" shows as "@alice". A blank one gives an empty string,
    // so the supporting slot stays but shows nothing.
    Text(user.username.takeIf { it.isNotBlank() }?.let { "@$it" } ?: "")
}

@Composable
internal fun UserLeading(user: User) {
    // Fallback letter is the username's first character upper-cased, or "?" when it is empty.
    val initial = remember { { user.username.firstOrNull()?.uppercase() ?: "?" } }
    // A null or blank avatarUrl falls back to the letter badge. Both branches are 40dp circles, so
    // the row's layout is the same either way.
    if (!user.avatarUrl.isNullOrBlank()) {
        // Crop scales the image to fill the square before it is clipped to a circle, so an image
        // that isn't square leaves no gaps.
        AsyncImage(
            model = user.avatarUrl, contentDescription = null,
            modifier = Modifier.size(40.dp).clip(CircleShape), contentScale = ContentScale.Crop
        )
    } else {
        Box(modifier = Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary), contentAlignment = Alignment.Center) {
            Text(initial(), color = MaterialTheme.colorScheme.onPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
internal fun LogoutTrailing(showDialog: MutableState<Boolean>) {
    // The button only sets the shared flag to true. Whoever owns showDialog shows the dialog and
    // resets the flag.
    IconButton(onClick = remember { { showDialog.value = true } }) {
        Icon(Icons.AutoMirrored.Rounded.Logout, stringResource(R.string.settings_logout), tint = MaterialTheme.colorScheme.error)
    }
}

@Composable
internal fun BannedHeadline(user: User) {
    // Only the exact status "banned" picks the banned title. Any other status, such as a muted
    // account, falls to the muted title.
    Text(
        if (user.status == "banned") stringResource(R.string.settings_banned_title)
        else stringResource(R.string.settings_muted_title),
        color = MaterialTheme.colorScheme.error
    )
}

@Composable
internal fun BannedStatusText(user: User) {
    // Parts are kept in this order: ban reason, mute reason, ban end date, mute end date. Blank
    // reasons and null dates are dropped. For example, a ban reason "spam" with only bannedUntil
    // set joins to "spam · " followed by the prefixed formatted date.
    val statuses = listOfNotNull(
        user.banReason.takeIf { it.isNotBlank() },
        user.muteReason.takeIf { it.isNotBlank() },
        user.bannedUntil?.let { "\u81f3 ${formatChineseDate(it)}" },
        user.mutedUntil?.let { "\u81f3 ${formatChineseDate(it)}" },
    )
    // With no parts, the joined string is empty and the generic fallback sentence is shown
    // instead.
    Text(statuses.joinToString(" · ").ifBlank { "你暂时无法正常发言。" })
}
