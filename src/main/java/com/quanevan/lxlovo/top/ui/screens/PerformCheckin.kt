/*
 * Runs one check-in call and writes the outcome into state owned by the caller: a message and
 * updated user on success, error text on failure.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.CheckinResult
import com.quanevan.lxlovo.top.data.User

internal suspend fun performCheckin(
    api: ApiClient,
    onUserUpdated: (User) -> Unit,
    onRefreshMe: () -> Unit,
    checkinMessage: MutableState<String?>,
    checkinError: MutableState<String?>,
    checkingIn: MutableState<Boolean>
) {
    try {
        val result: CheckinResult = api.checkin()
        checkinMessage.value = result.message
        // Runs only after checkin returns. If either callback throws, the catch below shows that
        // exception as a check-in error.
        onUserUpdated(result.user)
        onRefreshMe()
    } catch (error: Exception) {
        checkinError.value = error.message ?: "签到失败。"
    } finally {
        // The loading state is cleared whether the check-in succeeded or failed.
        checkingIn.value = false
    }
}
