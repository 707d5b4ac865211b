package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quanevan.lxlovo.top.data.LevelInfo
import com.quanevan.lxlovo.top.ui.parseColor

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
        // An index outside items throws here.
        val item = items[index]

        with(scope) {
            val levelColor = parseColor(item.color)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = if (item.level == currentLevel) {
                    // Only alpha changes, so the card keeps the level's hue at 12% opacity.
                    levelColor.copy(alpha = 0.12f)
                } else {
                    MaterialTheme.colorScheme.surfaceContainerLow
                },
            ) {
                // The parsed color is passed down so the content uses the same color as the card.
                LevelsScreenLevelContent(
                    item,
                    levelColor,
                    currentLevel,
                )
            }
        }
    }
}
