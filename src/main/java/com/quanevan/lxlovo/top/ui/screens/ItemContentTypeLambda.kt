/*
 * Turns a per-product content-type function into an index lookup on items; bad indexes throw.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.MarketProduct

private class ItemContentTypeLambda(
    private val contentType: (MarketProduct) -> Any?,
    private val items: List<MarketProduct>,
) : (Int) -> Any? {

    override operator fun invoke(index: Int): Any? =
        contentType(items[index])

}
