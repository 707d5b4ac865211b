package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.runtime.Composable

/**
 * The invite row inside InviteCardItem's card; like the other entry cards, only QuickAction takes
 * the tap.
 */
@Composable
internal fun ProfileInviteContent(onOpenInvite: () -> Unit) {
    QuickAction(
        icon = Icons.Outlined.PersonAdd,
        title = "邀请好友",
        subtitle = "分享邀请码，好友注册后获得金币奖励",
        onClick = onOpenInvite,
    )
}
