package com.quanevan.lxlovo.top.ui.screens

// Default content type for list items: always null.
object PostItemsNullContentType : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
