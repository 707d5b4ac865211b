package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.InviteInfo
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.GlassPanel
import com.quanevan.lxlovo.top.ui.LoadingBox
import com.quanevan.lxlovo.top.ui.theme.BrandRed
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteScreen(api: ApiClient, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    var info by remember { mutableStateOf<InviteInfo?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    var regenerating by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableIntStateOf(0) }
    LaunchedEffect(reloadKey) {
        error = null
        try {
            info = api.inviteInfo()
        } catch (e: Exception) {
            error = e.message ?: "邀请信息加载失败。"
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("邀请好友", fontWeight = FontWeight.Black) }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") } })
    }) { padding ->
        val current = info
        val err = error
        when {
            err != null -> Column(Modifier.padding(padding)) { ErrorBox(err) { reloadKey++ } }
            current == null -> LoadingBox(Modifier.padding(padding))
            else -> Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                GlassPanel {
                    Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("我的邀请码", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        Text(current.code.ifBlank { "暂无" }, color = BrandRed, fontSize = 30.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                        Text("已邀请 ${current.invitedCount} 人 · 累计奖励 ${current.rewardCoins} 金币", style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Text("好友注册时填写你的邀请码，注册成功后你将获得金币奖励。", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        clipboard.setText(AnnotatedString(current.code))
                        message = "邀请码已复制。"
                    }, enabled = current.code.isNotBlank(), modifier = Modifier.weight(1f)) { Text("复制邀请码") }
                    OutlinedButton(onClick = {
                        scope.launch {
                            regenerating = true
                            try {
                                info = api.regenerateInvite()
                                message = "已生成新的邀请码，旧邀请码失效。"
                            } catch (e: Exception) {
                                message = e.message
                            } finally {
                                regenerating = false
                            }
                        }
                    }, enabled = !regenerating, modifier = Modifier.weight(1f)) { Text(if (regenerating) "生成中…" else "重新生成") }
                }
                message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            }
        }
    }
}
