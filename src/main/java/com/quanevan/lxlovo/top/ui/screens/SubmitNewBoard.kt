/*
 * Creates a board through the API, then uses the given Compose state either to close the create
 * flag and bump the reload key, or to store an error message.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient

internal suspend fun submitNewBoard(
    api: ApiClient,
    name: String,
    slug: String,
    description: String,
    color: String,
    createOpen: MutableState<Boolean>,
    reloadKey: MutableIntState,
    createError: MutableState<String>,
    creating: MutableState<Boolean>
) {
    try {
        api.createBoard(name, slug, description, color)
        createOpen.value = false
        // Each increment gives the key a new value, so anything that reads it sees a change even
        // after repeated creations.
        reloadKey.intValue++
    } catch (e: Exception) {
        // A null exception message falls back to fixed text, so the error state is never set to
        // null.
        createError.value = e.message ?: "创建失败"
    } finally {
        // This runs after success or failure alike, so the in-progress flag is always cleared.
        creating.value = false
    }
}
