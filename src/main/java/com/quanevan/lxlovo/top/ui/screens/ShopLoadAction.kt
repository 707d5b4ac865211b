/*
 * Load step that turns loading on, then passes the API client and the data, error and loading
 * states to reload.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.ShopData
import kotlinx.coroutines.CoroutineScope

private class ShopLoadAction(
    private val loading: MutableState<Boolean>,
    private val api: ApiClient,
    private val data: MutableState<ShopData?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Set before reload runs, so the loading flag is already on during the call.
        loading.value = true
        reload(api, data, error, loading)
    }

}
