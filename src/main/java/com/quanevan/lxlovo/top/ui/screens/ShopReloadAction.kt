/*
 * Calls reload with the API client and the data, error and loading states, without first setting
 * loading to true as the load action does.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.ShopData
import kotlinx.coroutines.CoroutineScope

private class ShopReloadAction(
    private val api: ApiClient,
    private val data: MutableState<ShopData?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        reload(api, data, error, loading)
    }

}
