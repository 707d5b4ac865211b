/*
 * Wraps a single suspending snackbar call so a fixed message can be shown later from a coroutine.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState

private class ShowSnackbarAction(
    private val snackbar: SnackbarHostState,
    private val message: String
) {
    // 显示Snackbar提示。
    suspend fun invoke() {
        snackbar.showSnackbar(message)
    }
}
