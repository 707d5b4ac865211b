/*
 * Renders one entry of a lazy list of levels: invoke looks the level up by index, wraps it in a
 * full-width rounded card, and passes the level, its parsed colour and the current level to
 * LevelsScreenLevelContent for the row.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.LevelInfo
import com.quanevan.lxlovo.top.ui.parseColor

/**
 * Holds the level list and the current level, so each invoke call needs only the list index.
 */
@Suppress("ktlint", "detekt")
class LevelsScreenItemContent(
    private val items: List<LevelInfo>,
    private val currentLevel: Int,
) {
    // The current level's card is tinted with its own color, others use the theme surface
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an out-of-range index throws instead of drawing a card.
        val item = items[index]

        with(scope) {
            // Parsed once and reused for the card tint and the row's number and marker, so all
            // three match.
            val levelColor = parseColor(item.color)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = if (item.level == currentLevel) {
                    // Keeps 12% of the level colour's opacity, a light wash behind the row.
                    levelColor.copy(alpha = 0.12f)
                } else {
                    MaterialTheme.colorScheme.surfaceContainerLow
                },
            ) {
                LevelsScreenLevelContent(
                    item,
                    levelColor,
                    currentLevel,
                )
            }
        }
    }
}

/**
 * The row inside a level card: the number in the level's colour, the name and the exp span. The
 * card has no neighbour to read, so the span comes from the level's own min and max.
 */
@Composable
internal fun LevelsScreenLevelContent(item: LevelInfo, levelColor: Color, currentLevel: Int) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Lv.${item.level}", color = levelColor, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.width(12.dp))
        // weight(1f) takes all width left after the number and spacer, which pushes the marker to
        // the row's end.
        Column(Modifier.weight(1f)) {
            Text(item.name, fontWeight = FontWeight.Bold)
            Text(levelRequirement(item.minExp, item.maxExp, null), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Uses the same level test as the card tint, so the marker shows only on the tinted card.
        if (item.level == currentLevel) Text("当前", color = levelColor, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Black)
    }
}
