/*
 * No-argument click callback that stores its captured product in buyTarget, overwriting any
 * earlier selection.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.MarketProduct

internal class SelectProductAction(
    private val product: MarketProduct,
    private val buyTarget: MutableState<MarketProduct?>,
) : () -> Unit {

    override fun invoke() {
        buyTarget.value = product
    }

}
