package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState

import com.quanevan.lxlovo.top.data.Announcement

/**
 * Opens the announcement dialog: HomeScreen shows whichever announcement the state holds, and
 * clearing the state closes it.
 */
internal class OpenAnnouncementAction(
    private val announcement: Announcement,
    private val announcementState: MutableState<Announcement?>,
) : () -> Unit {
    override fun invoke() {
        announcementState.value = announcement
    }
}
