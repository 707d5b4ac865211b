/*
 * Uploads the chosen image through the API, passes the returned user to applyUser with the
 * callback and profile state, and reports the outcome through avatarMessage.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

internal suspend fun uploadAvatarAndNotify(
    api: ApiClient,
    uri: Uri,
    onUserUpdated: (User) -> Unit,
    profile: MutableState<User?>,
    avatarMessage: MutableState<String>,
    avatarUploading: MutableState<Boolean>
) {
    try {
        val updated = api.uploadAvatar(uri)
        applyUser(onUserUpdated, profile, updated)
        avatarMessage.value = "头像已更新"
    } catch (e: Exception) {
        // Any exception's own message is shown, falling back to fixed text when it is null.
        avatarMessage.value = e.message ?: "头像上传失败。"
    } finally {
        // Runs on both success and failure, so the uploading flag is always cleared.
        avatarUploading.value = false
    }
}
