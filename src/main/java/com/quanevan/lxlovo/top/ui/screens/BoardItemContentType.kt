package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Board

internal class BoardItemContentType(
    private val contentType: Function1<Board, Any?>,
    private val items: List<Board>,
) : Function1<Int, Any?> {
    /**
     * p1 must be a valid index into items, or the lookup throws.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
