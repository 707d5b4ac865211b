package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.quanevan.lxlovo.top.data.Announcement

class HomeItemAnnouncement4(
    private val items: List<Announcement>,
    private val announcementState: MutableState<Announcement?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        val announcement = items[index]
        // The click handler is rebuilt only when this index's announcement changes;
        // announcementState is not a remember key, so a replaced state object is missed.
        AnnouncementBar(
            announcement = announcement,
            onClick = remember(announcement) {
                OpenAnnouncementAction(
                    announcement = announcement,
                    announcementState = announcementState,
                )
            },
        )
    }
}
