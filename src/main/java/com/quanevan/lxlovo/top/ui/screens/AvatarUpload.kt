/*
 * Uploads an image URI, passes the returned user to applyUser with the callback and profile state,
 * and reports the outcome in a snackbar.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User

private suspend fun avatarUpload(
    api: ApiClient,
    uri: Uri,
    snackbar: SnackbarHostState,
    onUserUpdated: (User) -> Unit,
    profile: MutableState<User?>,
    uploading: MutableState<Boolean>
) {
    try {
        val user = api.uploadAvatar(uri)
        applyUser(onUserUpdated, profile, user)
        snackbar.showSnackbar("头像已更新")
    } catch (e: Exception) {
        snackbar.showSnackbar(e.message ?: "头像上传失败")
    } finally {
        // Cleared in finally so that a failure or cancellation still ends the uploading state.
        uploading.value = false
    }
}
