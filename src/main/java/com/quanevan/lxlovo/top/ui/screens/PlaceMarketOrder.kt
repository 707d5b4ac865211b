/*
 * Places a market order for a product through the API; on success it sets a status message, clears
 * the buy target, switches the tab to orders and reloads shop data.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.MarketProduct
import com.quanevan.lxlovo.top.data.ShopData

suspend fun placeMarketOrder(
  api: ApiClient,
  product: MarketProduct,
  quantity: Int,
  name: String,
  phone: String,
  address: String,
  note: String,
  message: MutableState<String?>,
  buyTarget: MutableState<MarketProduct?>,
  tab: MutableState<String>,
  data: MutableState<ShopData?>,
  error: MutableState<String?>,
  loading: MutableState<Boolean>
) {
  try {
    api.marketOrder(product.id, quantity, name, phone, address, note)
    message.value = "下单成功，金币已托管。"
    buyTarget.value = null
    tab.value = "orders"
    reload(api, data, error, loading)
  } catch (err: Exception) {
    // Any exception leaves buyTarget and tab unchanged; only the message takes the exception's
    // text.
    message.value = err.message
  }
}
