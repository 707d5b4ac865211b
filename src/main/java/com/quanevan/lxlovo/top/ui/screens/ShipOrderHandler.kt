package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MarketOrder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Failures are ignored; the caller is notified either way so it can refresh
fun ShipOrderHandler(scope: CoroutineScope, onChanged: () -> Unit, api: ApiClient, order: MarketOrder) {
    // onChanged runs inside the launched coroutine after the request ends, not when this returns.
    scope.launch { runCatching { api.marketAction(order.id, "ship") }; onChanged() }
}
