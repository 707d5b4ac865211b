/*
 * Renders the beta-tester verification card as a lazy list item, showing an owned, closed,
 * eligible or ineligible state from the loaded status. For an eligible user, a button submits a
 * fixed beta application in the given scope. It bumps the key on success or stores the exception
 * message in error.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.VerifyStatus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.VerifyScreenItem(
  scope: CoroutineScope,
  api: ApiClient,
  data: MutableState<VerifyStatus?>,
  key: MutableIntState,
  error: MutableState<String?>,
) {
  Card(
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    shape = RoundedCornerShape(22.dp)
  ) {
    Column(Modifier.padding(18.dp)) {
      Text("内测用户认证", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(6.dp))
      // Branches are checked in order, so ownership wins over a disabled beta; a null status
      // matches none of the first three and falls through to the ineligible text.
      when {
        data.value?.betaOwned == true -> Text("你已拥有内测用户认证，可在上方切换展示。", color = MaterialTheme.colorScheme.primary)
        data.value?.betaEnabled == false -> Text("内测认证当前未开放。", color = MaterialTheme.colorScheme.outline)
        data.value?.betaEligible == true -> Button(
          onClick = {
            scope.launch {
              try {
                // The returned message is discarded here, unlike in submitVerify, so a successful
                // apply shows no text of its own.
                api.verifyApply("beta", "满足内测条件", "")
                key.intValue++
              } catch (exc: Exception) {
                // Failure leaves key unchanged; an exception with a null message sets error to
                // null.
                error.value = exc.message
              }
            }
          },
          modifier = Modifier.fillMaxWidth()
        ) { verifySubmitLabel() }
        else -> Text("需邮箱已验证、已修改头像并达到 Lv.2。", color = MaterialTheme.colorScheme.outline)
      }
    }
  }
}
