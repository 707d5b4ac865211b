/*
 * Renders a back-arrow icon button that calls onBack when tapped. The auto-mirrored arrow flips
 * direction in right-to-left layouts, and the icon carries a fixed accessibility label.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BoardsBackIconButton(
    onBack: () -> Unit
) {
    IconButton(
        onClick = onBack
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    }
}
