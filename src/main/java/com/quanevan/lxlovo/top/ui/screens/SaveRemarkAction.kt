/*
 * Saves a user's trimmed remark draft through the API, copies the outcome into Compose state, then
 * closes the remark editor.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import kotlin.coroutines.cancellation.CancellationException

class SaveRemarkAction(
    private val api: ApiClient,
    private val userId: Int,
    private val remarkDraft: MutableState<String>,
    private val remark: MutableState<String>,
    private val actionMessage: MutableState<String?>,
    private val remarkOpen: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val saved = api.setMessageRemark(userId, remarkDraft.value.trim())
            // Shows the value the API returned rather than the draft.
            remark.value = saved
            actionMessage.value = "备注已保存"
        } catch (error: CancellationException) { throw error
        } catch (error: Throwable) {
            actionMessage.value = error.message ?: "备注保存失败"
        }
        // Runs after success or a caught failure.
        remarkOpen.value = false
    }
}
