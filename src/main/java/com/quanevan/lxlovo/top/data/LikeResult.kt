package com.quanevan.lxlovo.top.data

/** 点赞 */
data class LikeResult(val active: Boolean, val count: Int)
