/*
 * Sends the bio and eight toggle values through api.updateProfile, applies the returned user with
 * applyUser, and reports success or failure in a snackbar.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

internal suspend fun savePreferences(
    api: ApiClient,
    snackbar: SnackbarHostState,
    profile: MutableState<User>,
    showBadge: MutableState<Boolean>,
    notifyComment: MutableState<Boolean>,
    notifyMention: MutableState<Boolean>,
    notifyMessage: MutableState<Boolean>,
    notifySystem: MutableState<Boolean>,
    notifyEmail: MutableState<Boolean>,
    showFollowing: MutableState<Boolean>,
    showFollowers: MutableState<Boolean>,
    onUserUpdated: (User) -> Unit,
    savingPreferences: MutableState<Boolean>
) {
    try {
        // The nine values are positional, so their order must match updateProfile's parameters.
        val updated = api.updateProfile(
            profile.value.bio,
            showBadge.value,
            notifyComment.value,
            notifyMention.value,
            notifyMessage.value,
            notifySystem.value,
            notifyEmail.value,
            showFollowing.value,
            showFollowers.value
        )
        applyUser(onUserUpdated, profile, updated)
        // showSnackbar suspends until the snackbar is dismissed, so the saving flag stays true
        // until then.
        snackbar.showSnackbar("通知偏好已保存")
    } catch (e: Exception) {
        snackbar.showSnackbar(e.message ?: "保存失败")
    } finally {
        // This runs on every path, so the caller sets the flag to true before calling.
        savingPreferences.value = false
    }
}
