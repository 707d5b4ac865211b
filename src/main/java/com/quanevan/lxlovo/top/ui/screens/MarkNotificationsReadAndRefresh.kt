/*
 * Asks the server to mark notifications read, then bumps the key and calls onRead; any exception
 * is stored as the error message.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient

internal suspend fun markNotificationsReadAndRefresh(
    api: ApiClient,
    onRead: () -> Unit,
    key: MutableIntState,
    error: MutableState<String?>,
) {
    try {
        api.markNotificationsRead()
        key.intValue++
        onRead()
    } catch (e: Exception) {
        // A null exception message leaves error set to null.
        error.value = e.message
    }
}
