/*
 * Saves the trimmed bio through updateProfile, re-sending every other setting from the current
 * profile value. The returned user goes to applyUser, and a success message follows. A failure
 * stores the exception message, or a fallback, in bioError.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

internal suspend fun saveProfileBio(
    api: ApiClient,
    bio: MutableState<String>,
    profile: MutableState<User>,
    onUserUpdated: (User) -> Unit,
    bioMessage: MutableState<String?>,
    bioError: MutableState<String?>,
    bioBusy: MutableState<Boolean>
) {
    try {
        val current = profile.value
        applyUser(onUserUpdated, profile, api.updateProfile(bio.value.trim(), current.showOfficialBadge, current.notifyComment, current.notifyMention, current.notifyMessage, current.notifySystem, current.notifyEmail, current.showFollowing, current.showFollowers))
        bioMessage.value = "简介已保存"
    } catch (err: Exception) {
        bioError.value = err.message ?: "保存失败。"
    } finally {
        // This runs on success and on failure, so the save button always becomes usable again.
        bioBusy.value = false
    }
}
