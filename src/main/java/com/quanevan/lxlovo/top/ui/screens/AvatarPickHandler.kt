package com.quanevan.lxlovo.top.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The avatar picker's result handler, as a value that can be handed to the picker launcher. */
class AvatarPickHandler(
  private val scope: CoroutineScope,
  private val error: MutableState<String?>,
  private val status: MutableState<String?>,
  private val client: ApiClient,
  private val onUpdate: (User) -> Unit,
  private val uploading: MutableState<Boolean>,
) : (Uri?) -> Unit {
  /**
   * Casting the argument to Uri means a null value throws here instead of ever reaching
   * handleUri.
   */
  override fun invoke(uri: Uri?) = handleUri(scope, error, status, client, onUpdate, uploading, uri as Uri)
}

/**
 * Uploads the picked image as the avatar and hands the updated user on. A pick while an upload is
 * running is ignored; the flag is cleared after either outcome.
 */
private fun handleUri(
  scope: CoroutineScope,
  error: MutableState<String?>,
  status: MutableState<String?>,
  client: ApiClient,
  onUpdate: (User) -> Unit,
  uploading: MutableState<Boolean>,
  uri: Uri,
) {
  if (uploading.value) return
  uploading.value = true
  error.value = null
  status.value = null
  scope.launch {
    try {
      onUpdate(client.uploadAvatar(uri))
      status.value = "头像已更新"
    } catch (e: Exception) {
      error.value = e.message ?: "头像上传失败。"
    } finally {
      uploading.value = false
    }
  }
}
