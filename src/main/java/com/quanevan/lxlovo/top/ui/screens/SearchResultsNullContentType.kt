package com.quanevan.lxlovo.top.ui.screens

// Returns null for any item; used as the default content type.
object SearchResultsNullContentType : (Any?) -> Nothing? {
    /**
     * Every item gets the same null type, so no item is told apart by type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
