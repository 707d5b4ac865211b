package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.VerifyApplication
import com.quanevan.lxlovo.top.data.VerifyStatus
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox
import com.quanevan.lxlovo.top.ui.SectionHeader
import com.quanevan.lxlovo.top.ui.formatChineseDate
import kotlinx.coroutines.launch

/**
 * Certification: the owned certifications with the one shown on the profile, the application form
 * for personal and sponsor certification, the beta badge, and the own applications. Every
 * successful apply bumps key, which loads the status again.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VerifyScreen(api: ApiClient, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<VerifyStatus?>(null) }
    val key = remember { mutableIntStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    // The status does not say which certification is displayed; the session user does.
    val displayed = remember { mutableIntStateOf(0) }
    val type = remember { mutableStateOf("user") }
    val reason = remember { mutableStateOf("") }
    val proof = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val submitting = remember { mutableStateOf(false) }

    LaunchedEffect(key.intValue) {
        try {
            data.value = api.verifyStatus()
            displayed.intValue = api.me().user.displayBadgeId
            error.value = null
        } catch (e: Exception) {
            error.value = e.message ?: "加载失败"
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("认证", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") } },
            )
        }
    ) { pad ->
        val status = data.value
        when {
            status == null && error.value != null -> Column(Modifier.padding(pad)) { ErrorBox(error.value.orEmpty()) { error.value = null; key.intValue++ } }
            status == null -> LoadingBox(Modifier.padding(pad))
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(pad),
                contentPadding = PaddingValues(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                error.value?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
                item {
                    Card(
                        shape = RoundedCornerShape(22.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
                    ) {
                        Column(Modifier.fillMaxWidth().padding(18.dp)) {
                            Text("我的认证", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(6.dp))
                            if (status.certifications.isEmpty()) {
                                Text("还没有认证", color = MaterialTheme.colorScheme.outline)
                            } else {
                                Text("选择在个人主页展示的认证，再点一次取消展示", style = MaterialTheme.typography.bodySmall)
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    status.certifications.forEach { cert ->
                                        val selected = displayed.intValue == cert.id
                                        FilterChip(
                                            selected = selected,
                                            onClick = {
                                                val target = if (selected) 0 else cert.id
                                                scope.launch {
                                                    try {
                                                        api.setDisplayCert(target)
                                                        displayed.intValue = target
                                                    } catch (e: Exception) {
                                                        error.value = e.message
                                                    }
                                                }
                                            },
                                            label = { Text(cert.name) },
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                item { VerifyScreenCardItem(scope, api, type, reason, proof, message, submitting, key)(this) }
                item { VerifyScreenItem(scope, api, data, key, error) }
                item { SectionHeader("我的申请") }
                if (status.applications.isEmpty()) {
                    item { EmptyBox("还没有申请记录") }
                } else {
                    val content = VerifyScreenItemContent(status.applications)
                    items(status.applications.size, key = { status.applications[it].id }) { index -> content(this, index) }
                }
            }
        }
    }
}

/** One application: its kind, when it was made, what it said, and how it was decided. */
@Composable
internal fun ApplicationRow(application: VerifyApplication) {
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        ListItem(
            headlineContent = {
                Text(
                    when (application.type) {
                        "user" -> "个人实名认证"
                        "sponsor" -> "赞助商认证"
                        "beta" -> "内测用户认证"
                        else -> application.type
                    },
                    fontWeight = FontWeight.SemiBold,
                )
            },
            supportingContent = {
                Column {
                    if (application.reason.isNotBlank()) Text(application.reason, maxLines = 3)
                    application.createdAt?.let { Text("提交于 ${formatChineseDate(it)}", style = MaterialTheme.typography.labelSmall) }
                }
            },
            trailingContent = {
                when (application.status) {
                    "pending" -> Text("待审核", color = MaterialTheme.colorScheme.tertiary)
                    "approved" -> Text("已通过", color = MaterialTheme.colorScheme.primary)
                    "rejected" -> Text("已拒绝", color = MaterialTheme.colorScheme.error)
                    else -> Text(application.status)
                }
            },
            colors = ListItemDefaults.colors(containerColor = Color.Transparent),
        )
    }
}

/** The beta card's apply button label. */
@Composable
internal fun verifySubmitLabel() {
    Text("申请内测用户认证")
}
