package com.quanevan.lxlovo.top.data

/** 首页聚合模型 */
data class HomeData(
    val carousels: List<Carousel>,
    val boards: List<Board>,
    val pinned: List<Post>,
    val latest: List<Post>,
    val hot: List<Post>,
    val featured: List<Post>,
    val random: List<Post>,
    val online: List<User>,
    val announcements: List<Announcement>,
    val stats: Stats
)
