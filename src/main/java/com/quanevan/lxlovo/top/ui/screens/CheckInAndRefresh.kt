package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

internal suspend fun checkInAndRefresh(
    api: ApiClient,
    onUserUpdated: (User) -> Unit,
    onRefreshMe: () -> Unit,
    calendarOpen: MutableState<Boolean>,
    checkinError: MutableState<String?>,
) {
    runCatching { api.checkin() }
        .onSuccess {
            // The returned user is pushed first, then me is reloaded.
            onUserUpdated(it.user)
            onRefreshMe()
        }
        .onFailure { checkinError.value = it.message ?: "签到失败。" }
    // This runs after a failed check-in too; the profile's check-in card shows the error.
    calendarOpen.value = false
}
