/*
 * Content-type function that returns null for every item.
 */
package com.quanevan.lxlovo.top.ui.screens

private val PostDetailNullContentType: (Any?) -> Nothing? = {
    null
}
