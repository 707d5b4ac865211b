/*
 * Shows whatever snackbar is current on the given SnackbarHostState, so messages that other code
 * sends to that state appear here.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

class PostDetailSnackbar(
    private val snackbar: SnackbarHostState
) {

    @Composable
    operator fun invoke() {
        SnackbarHost(hostState = snackbar)
    }
}
