/*
 * Shows a text line that invites the user to apply for verification when the profile has no
 * badges, and otherwise shows how many they have.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.quanevan.lxlovo.top.data.User

class AccountBadgeText(
    private val profile: MutableState<User>,
) {
    @Composable
    fun Content() {
        Text(if (profile.value.badges.isEmpty()) "申请用户认证 / 赞助认证" else "已获得 ${profile.value.badges.size} 个认证")
    }
}
