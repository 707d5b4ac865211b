package com.quanevan.lxlovo.top.ui.screens

// Default content type for list items: none.
@Suppress("FunctionName")
private object MessageListDefaultContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, whatever it is.
     */
    override fun invoke(item: Any?): Any? = null
}
