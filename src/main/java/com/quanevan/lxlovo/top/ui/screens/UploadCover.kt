/*
 * Uploads a chosen cover image and stores the returned URL in coverUrl. If it fails, the exception
 * message, or a fixed fallback text when the message is null, goes to error. uploadingCover is
 * reset in every outcome.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient

internal suspend fun uploadCover(
    api: ApiClient,
    uri: Uri,
    coverUrl: MutableState<String>,
    error: MutableState<String?>,
    uploadingCover: MutableState<Boolean>,
) {
    try {
        coverUrl.value = api.uploadPostImage(uri)
    } catch (e: Exception) {
        error.value = e.message ?: "封面上传失败。"
    } finally {
        uploadingCover.value = false
    }
}
