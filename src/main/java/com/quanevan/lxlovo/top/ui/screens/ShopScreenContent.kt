/*
 * Draws the shop screen body from state that the caller owns. It shows a spinner while loading, an
 * error box with a retry, or an optional message followed by the selected tab's content. Nothing
 * is stored here: every change goes back through the setter lambdas. Network calls run on the
 * passed scope through retryShopLoad, purchaseMembership and loadShop, each of which is handed
 * those same setters.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MarketProduct
import com.quanevan.lxlovo.top.data.ShopData
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.ui.ErrorBox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The screen only changes when the caller recomposes it with new loading, error, data or message
 * values, which happens after a set* lambda updates the caller's state.
 */
@Composable
internal fun ShopScreenContent(
    padding: PaddingValues,
    loading: Boolean,
    error: String?,
    data: ShopData?,
    message: String?,
    tab: String,
    buying: Int,
    creating: Boolean,
    setCreating: (Boolean) -> Unit,
    setBuyTarget: (MarketProduct?) -> Unit,
    scope: CoroutineScope,
    api: ApiClient,
    onUserUpdated: (User) -> Unit,
    currentUserId: Int?,
    setBuying: (Int) -> Unit,
    setMessage: (String?) -> Unit,
    setData: (ShopData?) -> Unit,
    setError: (String?) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        when {
            // Loading is checked first, so if loading is true and error is also set, only the
            // spinner shows.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            error != null -> ErrorBox(error) { scope.launch { retryShopLoad(api, setError, setData, setLoading) } }
            else -> {
                // The message is shown above every tab, including membership and orders.
                message?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) }
                when (tab) {
                    "membership" -> MembershipTab(data, buying) { price -> scope.launch { purchaseMembership(price, api, onUserUpdated, setBuying, setMessage, setData, setError, setLoading) } }
                    "orders" -> OrdersTab(api, currentUserId, data?.orders ?: emptyList()) { scope.launch { loadShop(api, setData, setError, setLoading) } }
                    else -> {
                        // Every tab except "official" shows the market list, so an unknown tab
                        // name also lists market items. A null data gives an empty list.
                        val items = if (tab == "official") data?.official ?: emptyList() else data?.market ?: emptyList()
                        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // The create header needs the tab to be exactly "market", so an
                            // unknown tab shows the market items without it.
                            if (tab == "market") item { MarketCreateHeader(creating, setCreating) }
                            // Items are keyed by id, so two products with the same id make
                            // LazyColumn throw.
                            items(items, key = { it.id }) { item -> ProductItem(item, setBuyTarget) }
                        }
                    }
                }
            }
        }
    }
}
