/*
 * Renders one membership price option as a small label, the price in coins tinted with the given
 * color, and a full-width buy button that passes this price back through onBuy; the button's inner
 * content comes from MembershipBuyButtonContent, which receives the same buying value.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.MembershipPrice

@Composable
fun MembershipPriceContent(price: MembershipPrice, color: Color, buying: Int, coins: Int, onBuy: (MembershipPrice) -> Unit) {
    Column(Modifier.padding(11.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(price.label, style = MaterialTheme.typography.labelSmall)
        // The price text uses the same color as the button below, so each option keeps one accent.
        Text("${price.price} 金币", color = color, fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // The balance check is inclusive: with a price of 80, 79 coins leave the button disabled
        // and 80 coins enable it, provided buying is 0.
        FilledTonalButton(
            onClick = { onBuy(price) },
            modifier = Modifier.fillMaxWidth(),
            // Purchasable only when no purchase is running and the balance covers the price
            enabled = buying == 0 && coins >= price.price,
            colors = ButtonDefaults.filledTonalButtonColors(containerColor = color.copy(alpha = 0.16f), contentColor = color),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        ) { MembershipBuyButtonContent(buying, price) }
    }
}
