/*
 * Turns a per-product key function into an index lookup on items; an out-of-range index throws.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.MarketProduct

private class ItemKeyLambda(
    private val key: (MarketProduct) -> Any,
    private val items: List<MarketProduct>,
) : (Int) -> Any {

    override operator fun invoke(index: Int): Any =
        key(items[index])

}
