/*
 * Shows the member level table loaded from the API. LevelsScreen fetches the list whenever its
 * request nonce changes. On failure it shows ErrorBox, whose retry bumps the nonce to run the
 * fetch again; otherwise it shows a LazyColumn with a header card followed by one LevelItem row
 * per level. Each row gets the whole list and its own index so it can read the next level's
 * minimum. The system back gesture and the toolbar arrow both call onBack.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.LevelInfo
import com.quanevan.lxlovo.top.ui.ErrorBox
import com.quanevan.lxlovo.top.ui.GlassPanel
import com.quanevan.lxlovo.top.ui.theme.BrandRed

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LevelsScreen(
    api: ApiClient,
    level: Int,
    exp: Int = 0,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Items start empty, so the header renders with an empty list until the first fetch succeeds;
    // remember keeps both states across recompositions.
    val items = remember { mutableStateOf<List<LevelInfo>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // The nonce is the LaunchedEffect key: the initial 0 starts the first load, and each increment
    // cancels any running load and starts a new one.
    var requestNonce by remember { mutableStateOf(0) }
    LaunchedEffect(requestNonce) {
        // Clearing the error first switches the screen back from ErrorBox to the list while the
        // retry runs.
        error.value = null
        // On failure items keeps its previous value; an exception without a message falls back to
        // the fixed load-failed text.
        try { items.value = api.levels() } catch (e: Exception) { error.value = e.message ?: "等级加载失败。" }
    }
    // Routes the system back press to the same callback as the toolbar arrow, so the back press
    // never bypasses onBack.
    BackHandler(onBack = onBack)
    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text("SCP 基金会员等级", fontWeight = FontWeight.Black) },
                navigationIcon = { IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.96f))
            )
        }
    ) { padding ->
        val errText = error.value
        if (errText != null) {
            // Incrementing the nonce is the only way to rerun the fetch from this screen.
            ErrorBox(errText, onRetry = { requestNonce++ })
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The header gets the state holder itself, so levelName reads the current list
                // whenever the header recomposes.
                item { LevelsHeader(exp, items, level) }
                val list = items.value
                // Level numbers serve as LazyColumn keys and must be unique. indexOf recovers each
                // row's position by a linear search, which the row needs in order to look up its
                // neighbour.
                items(list, key = { it.level }) { info ->
                    LevelItem(list, list.indexOf(info), level)
                }
            }
        }
    }
}

@Composable
private fun LevelsHeader(currentExp: Int, items: MutableState<List<LevelInfo>>, currentLevel: Int) {
    GlassPanel {
        Column(Modifier.fillMaxWidth().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("我的积分", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontWeight = FontWeight.Black)
            Text("$currentExp", color = BrandRed, fontSize = 30.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
            Text(
                "当前 Lv.$currentLevel · ${levelName(currentLevel, items.value)}",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}

/**
 * Renders one level row. idx must be a valid index into list, and the row reads both that entry
 * and the one after it.
 */
@Composable
private fun LevelItem(list: List<LevelInfo>, idx: Int, currentLevel: Int) {
    val item = list[idx]
    // Only a row whose level equals currentLevel gets the red badge, the stronger panel alpha and
    // the "current" tag; if no level matches, no row is highlighted.
    val active = item.level == currentLevel
    GlassPanel(radius = 16, panelAlpha = if (active) 0.92f else 0.82f) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                    .background(if (active) BrandRed else MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center
            ) {
                Text(item.level.toString(), color = if (active) Color.White else MaterialTheme.colorScheme.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(item.name, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                // The next level's min is null for the last row; with three levels, idx 2 looks up
                // getOrNull(3) and gets null, so levelRequirement receives null there.
                Text(levelRequirement(item.minExp, item.maxExp, list.getOrNull(idx + 1)?.minExp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, lineHeight = 16.sp, fontFamily = FontFamily.Monospace)
            }
            if (active) {
                Spacer(Modifier.width(8.dp))
                // A 99.dp corner radius is larger than half the tag's height, which rounds both
                // ends into a pill outline.
                Box(Modifier.border(1.dp, BrandRed, RoundedCornerShape(99.dp)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    Text("当前", color = BrandRed, fontSize = 10.sp, fontWeight = FontWeight.Black)
                }
            }
        }
    }
}

/** The name of [level] in the table; empty until the table has loaded. */
internal fun levelName(level: Int, list: List<LevelInfo>): String =
    list.firstOrNull { it.level == level }?.name.orEmpty()

/**
 * The exp a level spans. Without its own max the next level's min bounds it; the last level has
 * no upper bound.
 */
internal fun levelRequirement(min: Int, max: Int?, nextMin: Int?): String {
    val upper = max ?: nextMin?.minus(1)
    return if (upper == null) "经验 $min 以上" else "经验 $min - $upper"
}
