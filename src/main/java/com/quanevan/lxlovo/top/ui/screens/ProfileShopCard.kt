/*
 * Draws the member-shop entry on the profile screen: a full-width rounded card wrapping one
 * QuickAction row. The object holds only the navigation callback and is invoked as a composable
 * within a lazy list item.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileShopCard(
    private val onOpenShop: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            // The subtitle says VIP, SVIP and LVIP tiers are bought and renewed with coins. The
            // Card sets no click handler, so only QuickAction's onClick calls onOpenShop.
            QuickAction(
                icon = Icons.Outlined.ShoppingCart,
                title = "会员商城",
                subtitle = "VIP · SVIP · LVIP 金币购买与续费",
                onClick = onOpenShop,
            )
        }
    }
}
