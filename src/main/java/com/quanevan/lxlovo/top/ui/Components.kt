/*
 * Provides small stateless Compose building blocks that screens share: loading, error and empty
 * placeholders, a skeleton feed, a section header, and two rounded containers. Each one draws only
 * from its parameters and MaterialTheme colours and typography, so it follows the current theme
 * and holds no state. The placeholders differ in how much room they take: LoadingBox and ErrorBox
 * fill all the space they are given, while EmptyBox takes the full width but only the height of
 * its text.
 */
package com.quanevan.lxlovo.top.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** A centred progress indicator for a screen or a pane that is loading. */
@Composable
fun LoadingBox(modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its own padding or size applies outside the 24dp inset
    // and the full-size fill.
    Box(modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** The error message, and a 重试 button when the caller can retry. */
@Composable
fun ErrorBox(message: String, onRetry: (() -> Unit)? = null) {
    // There is no modifier parameter, so this always fills the available space with a 24dp inset.
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
        // Without onRetry the spacer is left out too, so the message alone stays centred.
        if (onRetry != null) {
            Spacer(Modifier.height(12.dp))
            FilledTonalButton(onClick = onRetry) { Text("重试") }
        }
    }
}

/** A centred empty-state message. */
@Composable
fun EmptyBox(text: String, modifier: Modifier = Modifier) {
    // This fills only the width, so the height is the text plus 32dp padding above and below.
    Box(modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.outline, textAlign = TextAlign.Center)
    }
}

/** Grey placeholder cards shown in place of the feed while it first loads. */
@Composable
fun SkeletonList(modifier: Modifier = Modifier) {
    // The bars use the higher tonal container on the card's lower one, so they stand out from the
    // card.
    val shade = MaterialTheme.colorScheme.surfaceContainerHigh
    Column(
        modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The number of placeholder cards is fixed at five, whatever the real feed holds.
        repeat(5) {
            // clip comes before background, so the fill follows the 22dp rounded corners; in the
            // other order the corners would be drawn square.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerLow).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Three bars of falling prominence: a fixed 72dp label, a 16dp title at 80% width,
                // then a full-width 14dp line.
                Box(Modifier.width(72.dp).height(16.dp).clip(RoundedCornerShape(8.dp)).background(shade))
                Box(Modifier.fillMaxWidth(0.8f).height(18.dp).clip(RoundedCornerShape(8.dp)).background(shade))
                Box(Modifier.fillMaxWidth().height(14.dp).clip(RoundedCornerShape(8.dp)).background(shade))
            }
        }
    }
}

/** A section title with an optional trailing action such as 全部. */
@Composable
fun SectionHeader(title: String, actionText: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.ExtraBold)
        // The action appears only when both the text and the callback are given; a text without a
        // callback shows nothing.
        if (actionText != null && onAction != null) {
            TextButton(onClick = onAction) { Text(actionText) }
        }
    }
}

/** A translucent rounded panel; [radius] is in dp and [panelAlpha] is the surface's opacity. */
@Composable
fun GlassPanel(radius: Int = 22, panelAlpha: Float = 0.86f, content: @Composable () -> Unit) {
    // With the defaults, the fill is the surface colour at 86% opacity, and the 1dp border is
    // outlineVariant at half opacity.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(radius.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = panelAlpha),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)),
        content = content,
    )
}

/** A section card of the compose form: rounded, tonal, with padded and spaced column content. */
@Composable
fun Md3eCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
    ) {
        // content runs in ColumnScope, so children can use column-only modifiers such as weight
        // and align, spaced 10dp apart.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}
