/*
 * Draws the ranking entry on the profile screen as a full-width rounded card holding one
 * QuickAction row. It is built with a single callback and invoked as a composable inside a lazy
 * list item.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Leaderboard
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileRankingCard(
    private val onOpenRanking: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            // The subtitle lists three categories: check-in streak, user level and coin count.
            // Because the Card has no clickable modifier, only QuickAction's onClick leads to
            // onOpenRanking.
            QuickAction(
                icon = Icons.Outlined.Leaderboard,
                title = "排行榜",
                subtitle = "连续签到 · 用户等级 · 金币数量",
                onClick = onOpenRanking,
            )
        }
    }
}
