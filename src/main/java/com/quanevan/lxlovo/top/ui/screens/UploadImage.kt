package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import android.widget.EditText
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.ui.insertImage

internal suspend fun uploadImage(
    api: ApiClient,
    uri: Uri,
    editor: MutableState<EditText?>,
    error: MutableState<String>,
    uploadingImage: MutableState<Boolean>,
) {
    try {
        val url = api.uploadPostImage(uri)
        // Insertion happens only after a URL comes back, so a failed upload leaves the text
        // unchanged.
        insertImage(editor.value, url, null)
    } catch (e: Exception) {
        error.value = e.message ?: "图片上传失败。"
    } finally {
        // The button is enabled again after success or failure.
        uploadingImage.value = false
    }
}
