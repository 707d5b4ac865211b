/*
 * Sends a verification application with the reason and proof trimmed, stores the server's reply or
 * the error text in message, and always clears the submitting flag.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient

internal suspend fun submitVerify(
  api: ApiClient,
  type: MutableState<String>,
  reason: MutableState<String>,
  proof: MutableState<String>,
  message: MutableState<String?>,
  key: MutableIntState,
  submitting: MutableState<Boolean>,
) {
  try {
    message.value = api.verifyApply(type.value, reason.value.trim(), proof.value.trim())
    // Reached only if the call returns, so a failed submit keeps the typed reason and proof.
    reason.value = ""
    proof.value = ""
    key.intValue++
  } catch (exc: Exception) {
    message.value = exc.message ?: "提交失败。"
  } finally {
    submitting.value = false
  }
}
