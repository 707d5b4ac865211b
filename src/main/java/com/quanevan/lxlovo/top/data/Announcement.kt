/*
 * Holds one announcement's id, title, content and display mode.
 */
package com.quanevan.lxlovo.top.data

data class Announcement(val id: Int, val title: String, val content: String, val displayMode: String)
