package com.quanevan.lxlovo.top.ui.screens

/**
 * Index form of a per-item content type; an out-of-range index throws.
 */
private fun PostDetailItemContentType(
    contentType: (kotlin.Any?) -> Any?,
    items: kotlin.collections.List<Any?>,
) =
    { index: Int ->
        contentType(items.get(index))
    }
