package com.quanevan.lxlovo.top

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.AppPrefs
import com.quanevan.lxlovo.top.data.MeData
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument adapter for loadMe. Every call reuses the same captured state holders, so
 * repeated loads update the same state.
 */
class LoadMeRef21(
    private val prefs: AppPrefs,
    private val scope: CoroutineScope,
    private val currentUserState: MutableState<User?>,
    private val meState: MutableState<MeData?>,
    private val meLoadingState: MutableState<Boolean>,
    private val api: ApiClient,
) : () -> Unit {
    override fun invoke() {
        loadMe(prefs, scope, currentUserState, meState, meLoadingState, api)
    }
}
