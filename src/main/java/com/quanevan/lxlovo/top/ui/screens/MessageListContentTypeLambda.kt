/*
 * Turns a content-type function over messages into one over list indexes, by looking each index up
 * in the captured message list.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.MessageItem

@Suppress("FunctionName")
private class MessageListContentTypeLambda(
    private val contentType: (MessageItem) -> Any?,
    private val items: List<MessageItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
