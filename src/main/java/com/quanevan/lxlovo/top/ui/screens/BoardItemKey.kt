package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Board

internal class BoardItemKey(
    private val key: (Board) -> Any,
    private val items: List<Board>,
) : (Int) -> Any {
    /**
     * index must be a valid index into items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
