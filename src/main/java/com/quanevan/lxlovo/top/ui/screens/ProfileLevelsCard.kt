/*
 * Draws the user-level entry on the profile screen as a full-width rounded card holding one
 * QuickAction row. The object is built once with its navigation callback, then invoked as a
 * composable within a lazy list item.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileLevelsCard(
    private val onOpenLevels: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            // The card itself sets no click handler, so navigating to the level list depends on
            // onOpenLevels being passed here as QuickAction's onClick.
            QuickAction(
                icon = Icons.Outlined.Star,
                title = "用户等级",
                subtitle = "查看全部等级与经验要求",
                onClick = onOpenLevels,
            )
        }
    }
}
