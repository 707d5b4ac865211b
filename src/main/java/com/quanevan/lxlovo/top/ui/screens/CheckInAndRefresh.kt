package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

internal suspend fun checkInAndRefresh(
    api: ApiClient,
    onUserUpdated: (User) -> Unit,
    onRefreshMe: () -> Unit,
    calendarOpen: MutableState<Boolean>,
) {
    runCatching { api.checkin() }
        .onSuccess {
            // The returned user is pushed first, then me is reloaded.
            onUserUpdated(it.user)
            onRefreshMe()
        }
    // This runs even after a failed check-in, because runCatching swallows the error.
    calendarOpen.value = false
}
