/*
 * Turns a key function over messages into one over list indexes, looking each index up in the
 * captured message list.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.MessageItem

@Suppress("FunctionName")
private class MessageListKeyLambda(
    private val key: (MessageItem) -> Any,
    private val items: List<MessageItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
