/*
 * Draws the market card for the product at an index, with a buy callback that puts that product
 * into buyTarget.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quanevan.lxlovo.top.data.MarketProduct

private class MarketItemContent(
    private val items: List<MarketProduct>,
    private val buyTarget: MutableState<MarketProduct?>,
) {

    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val product = items[index]
        // Keyed on product: the same callback survives recompositions until the product at this
        // index changes.
        val onBuy = remember(product) { SelectProductAction(product, buyTarget) }
        MarketCard(product, onBuy)
    }

}
