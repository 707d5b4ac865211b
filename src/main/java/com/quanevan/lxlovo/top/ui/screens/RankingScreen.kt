/*
 * Shows a leaderboard for one of three ranking types, chosen with filter chips. The selected type
 * and a retry counter key one effect, which clears the list, fetches api.ranking with the type's
 * api string and then sets loading and error. The body draws exactly one of four states in a fixed
 * order: loading, error, empty or the list. Each row is drawn by RankingRow with the type's unit,
 * and a tap passes that user's id to onOpenUser.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.RankingEntry
import com.quanevan.lxlovo.top.ui.EmptyBox
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.LoadingBox
import com.quanevan.lxlovo.top.ui.LxlovoAvatar
import com.quanevan.lxlovo.top.ui.vipNameColor

/** The ranking types the profile's ranking entry names, as (type sent to the api, label, unit). */
private val rankingTypes = listOf(
    Triple("checkin", "连续签到", "天"),
    Triple("exp", "用户等级", "经验"),
    Triple("coins", "金币数量", "金币"),
)

/**
 * Opens on the first entry of rankingTypes, and stays on it until a chip is tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RankingScreen(api: ApiClient, onBack: () -> Unit, onOpenUser: (Int) -> Unit) {
    // Holds the whole Triple, so a chip is selected when its triple equals this one; Triple
    // compares by value.
    var type by remember { mutableStateOf(rankingTypes.first()) }
    var entries by remember { mutableStateOf<List<RankingEntry>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only ever increases; ErrorBox's retry bumps it so the effect runs again even though type is
    // unchanged.
    var reloadKey by remember { mutableIntStateOf(0) }
    // A new type or a retry refetches; the old list is dropped so one type's values never show
    // under another's label.
    LaunchedEffect(type, reloadKey) {
        // Set before the fetch so the loading box replaces both the cleared list and any old error
        // while the request runs.
        loading = true
        error = null
        entries = emptyList()
        try {
            // Each type goes to the server by its first field, for example "exp" for the level
            // ranking.
            entries = api.ranking(type.first)
        } catch (e: Exception) {
            // A failure with no message still shows text, so the error branch below always has
            // something to show.
            error = e.message ?: "排行榜加载失败。"
        } finally {
            // Runs whether the fetch returned or threw, so the screen never stays on the loading
            // box after a finished request.
            loading = false
        }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("排行榜", fontWeight = FontWeight.Black) }, navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") } })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                rankingTypes.forEach { option ->
                    FilterChip(selected = type == option, onClick = { type = option }, label = { Text(option.second) })
                }
            }
            // A local copy, because the delegated error can't be smart-cast to non-null for
            // ErrorBox.
            val err = error
            // Order matters: loading comes first, so an old error never shows during a refetch;
            // error comes before empty, so a failed load never reads as "no ranking".
            when {
                loading -> LoadingBox()
                err != null -> ErrorBox(err) { reloadKey++ }
                entries.isEmpty() -> EmptyBox("暂无排名")
                else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Lazy list keys must be unique, so each user id may appear at most once in
                    // one ranking; type.third supplies the unit, for example "天" for check-ins.
                    items(entries, key = { it.user.id }) { entry -> RankingRow(entry, type.third) { onOpenUser(entry.user.id) } }
                }
            }
        }
    }
}

@Composable
private fun RankingRow(entry: RankingEntry, unit: String, onClick: () -> Unit) {
    // Ranks 1 to 3 use the primary colour and every later rank uses outline, so rank 3 is
    // highlighted and rank 4 is not.
    val rankColor = if (entry.rank <= 3) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // A fixed 32dp monospace column keeps the avatars aligned whatever the width of the rank
        // number.
        Text("${entry.rank}", Modifier.width(32.dp), color = rankColor, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
        LxlovoAvatar(entry.user, 40)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // When vipNameColor gives null, the name falls back to the normal onSurface colour.
            Text(entry.user.username, color = vipNameColor(entry.user) ?: MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, maxLines = 1)
            Text("Lv.${entry.user.level}", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
        }
        // Value and unit joined by a space, for example "12 天" on the check-in ranking.
        Text("${entry.value} $unit", fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
