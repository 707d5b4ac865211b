/*
 * Pairs the created Comment with a count delivered alongside it.
 */
package com.quanevan.lxlovo.top.data

data class CommentCreated(val comment: Comment, val count: Int)
