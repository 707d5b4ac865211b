/*
 * Submits a market product through the API; on success it sets a status message, clears the
 * creating flag, then reloads shop data through reload.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.runtime.MutableState
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.ShopData

suspend fun createMarketProduct(
  api: ApiClient,
  title: String,
  description: String,
  price: Int,
  message: MutableState<String?>,
  creating: MutableState<Boolean>,
  data: MutableState<ShopData?>,
  error: MutableState<String?>,
  loading: MutableState<Boolean>
) {
  try {
    api.createMarketProduct(title, description, price, 1, "", false, false, false)
    message.value = "商品已提交 AI 审核。"
    creating.value = false
    reload(api, data, error, loading)
  } catch (err: Exception) {
    // On failure only the message changes, so creating stays true.
    message.value = err.message
  }
}
