/*
 * Back arrow icon button for the notification settings screen, written as a class that implements
 * a composable function type so it can be passed as slot content. Tapping it only calls onBack.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NotificationSettingsBackButton(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = onBack,
            content = { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") },
        )
    }
}
