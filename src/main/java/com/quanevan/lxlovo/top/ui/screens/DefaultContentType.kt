/*
 * Content-type function that ignores its item and always returns null.
 */
package com.quanevan.lxlovo.top.ui.screens

private object DefaultContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
