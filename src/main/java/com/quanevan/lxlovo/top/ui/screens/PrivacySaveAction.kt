/*
 * Sends the screen's bio along with its privacy and notification switches to the server in one
 * update call, then reports the outcome in a snackbar. The caller raises the saving flag, and save
 * only lowers it.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

class PrivacySaveAction(
    private val api: ApiClient,
    private val snackbar: SnackbarHostState,
    private val profile: MutableState<User>,
    private val showBadge: MutableState<Boolean>,
    private val notifyComment: MutableState<Boolean>,
    private val notifyMention: MutableState<Boolean>,
    private val notifyMessage: MutableState<Boolean>,
    private val notifySystem: MutableState<Boolean>,
    private val notifyEmail: MutableState<Boolean>,
    private val showFollowing: MutableState<Boolean>,
    private val showFollowers: MutableState<Boolean>,
    private val onUserUpdated: (User) -> Unit,
    private val savingPrivacy: MutableState<Boolean>
) {
    /**
     * Suspends until the request and the snackbar finish; any exception shows its message, or a
     * fallback text, instead of propagating.
     */
    suspend fun save() {
        try {
            // The bio is resent from the current profile alongside the switch values.
            val user = api.updateProfile(
                bio = profile.value.bio,
                showOfficialBadge = showBadge.value,
                notifyComment = notifyComment.value,
                notifyMention = notifyMention.value,
                notifyMessage = notifyMessage.value,
                notifySystem = notifySystem.value,
                notifyEmail = notifyEmail.value,
                showFollowing = showFollowing.value,
                showFollowers = showFollowers.value
            )
            applyUser(onUserUpdated, profile, user)
            snackbar.showSnackbar("隐私设置已保存")
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "保存失败")
        } finally {
            // Runs after success or failure, even when the snackbar call itself throws, so the
            // button label always returns.
            savingPrivacy.value = false
        }
    }
}
