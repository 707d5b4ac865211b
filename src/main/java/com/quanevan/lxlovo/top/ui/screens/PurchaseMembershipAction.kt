/*
 * Suspending purchase of one membership price: it marks that price as being bought, calls the API,
 * passes the updated user on, posts a success message and reloads shop data through the shared
 * states.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MembershipPrice
import com.quanevan.lxlovo.top.data.ShopData
import com.quanevan.lxlovo.top.data.User
import kotlinx.coroutines.CoroutineScope

private class PurchaseMembershipAction(
    private val price: MembershipPrice,
    private val onUserUpdated: (User) -> Unit,
    private val api: ApiClient,
    private val buying: MutableState<Int>,
    private val message: MutableState<String?>,
    private val data: MutableState<ShopData?>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // Records the price id so observers can tell which price is in flight.
        buying.value = price.id
        try {
            val updated = api.buyMembership(price.id)
            onUserUpdated(updated)
            message.value = "购买成功。"
            reload(api, data, error, loading)
        } catch (e: Exception) {
            // Also reached if reload throws, which replaces the success message; message may
            // become null.
            message.value = e.message
        } finally {
            // 0 means no purchase in progress
            buying.value = 0
        }
    }

}
