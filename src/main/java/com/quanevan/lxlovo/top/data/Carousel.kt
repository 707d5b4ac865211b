package com.quanevan.lxlovo.top.data

/** 轮播图 */
data class Carousel(val id: Int, val title: String, val subtitle: String, val imageUrl: String, val link: String)
