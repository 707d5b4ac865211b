/*
 * Rewards the loaded post and updates the shared UI state: on success it stores the server's new
 * total, closes the dialog and confirms; any exception shows its message instead.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.Post

class RewardPostAction(
    private val api: ApiClient,
    private val amount: Int,
    private val snackbar: SnackbarHostState,
    private val postState: MutableState<Post?>,
    private val rewardOpenState: MutableState<Boolean>,
    private val rewardBusyState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            val p = postState.value!!
            val result = api.rewardPost(p.id, amount)
            // Copies the latest state value rather than p, so other changes made during the
            // request are kept.
            postState.value = postState.value?.copy(rewardTotal = result.rewardTotal)
            rewardOpenState.value = false
            snackbar.showSnackbar("打赏成功，消耗 $amount 金币")
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: "打赏失败")
        } finally {
            // showSnackbar suspends until the message is dismissed, so busy stays set that long.
            rewardBusyState.value = false
        }
    }
}
