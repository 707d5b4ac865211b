package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

internal suspend fun savePreferences(
    api: ApiClient,
    snackbar: SnackbarHostState,
    profileDelegate: MutableState<User>,
    showBadgeDelegate: MutableState<Boolean>,
    notifyCommentDelegate: MutableState<Boolean>,
    notifyMentionDelegate: MutableState<Boolean>,
    notifyMessageDelegate: MutableState<Boolean>,
    notifySystemDelegate: MutableState<Boolean>,
    notifyEmailDelegate: MutableState<Boolean>,
    showFollowingDelegate: MutableState<Boolean>,
    showFollowersDelegate: MutableState<Boolean>,
    onUserUpdated: (User) -> Unit,
    savingPreferencesDelegate: MutableState<Boolean>
) {
    try {
        // Sends the current bio back unchanged, so only the toggles change.
        val updated = api.updateProfile(
            profileDelegate.value.bio,
            showBadgeDelegate.value,
            notifyCommentDelegate.value,
            notifyMentionDelegate.value,
            notifyMessageDelegate.value,
            notifySystemDelegate.value,
            notifyEmailDelegate.value,
            showFollowingDelegate.value,
            showFollowersDelegate.value
        )
        // Runs only if the update succeeded; on failure the profile keeps its old value.
        applyUser(onUserUpdated, profileDelegate, updated)
        snackbar.showSnackbar("通知偏好已保存")
    } catch (e: Exception) {
        snackbar.showSnackbar(e.message ?: "保存失败")
    } finally {
        // Cleared on success and failure alike, but only after showSnackbar returns, which waits
        // until the message is dismissed.
        savingPreferencesDelegate.value = false
    }
}
