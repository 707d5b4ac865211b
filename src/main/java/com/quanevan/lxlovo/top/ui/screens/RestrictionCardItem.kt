/*
 * Renders a single AccountRestriction as a rounded card in error colours: a block icon sits beside
 * a column holding a title, a body, an optional lift time and an appeal hint. All the card's
 * content is driven by three fields of the restriction (isBan, reason and until), and until is
 * passed through formatChineseDate before it is shown. Every text uses onErrorContainer, and the
 * appeal hint uses it at 80% alpha so it reads as secondary.
 */
package com.quanevan.lxlovo.top.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quanevan.lxlovo.top.data.AccountRestriction
import com.quanevan.lxlovo.top.ui.formatChineseDate

/**
 * Shows an account restriction in error colours. isBan picks both the title and the fallback
 * body text, so a restriction that is not a ban always reads as a mute.
 */
@Composable
internal fun RestrictionCardItem(
    restriction: AccountRestriction
) {
    val container =
        MaterialTheme.colorScheme.errorContainer

    // cardColors is given errorContainer as the card's background, so the onErrorContainer tints
    // used below contrast with it.
    Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(container)) {
        Row(
            modifier =
                Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                imageVector = Icons.Outlined.Block,
                contentDescription = null,
                tint =
                    MaterialTheme
                        .colorScheme.onErrorContainer
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the icon and the 10dp
            // spacer. Long reasons therefore wrap inside the card rather than overflowing it.
            Column (
                modifier= Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ){
                Text(
                    text =
                        if (restriction.isBan)
                            "账号已被封禁"
                        else "账号已被禁言",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                Spacer(Modifier.height(3.dp))
                // reason is used only when it has non-whitespace content. An empty or blank reason
                // falls back to generic text chosen by the same isBan check as the title.
                Text(
                    text =
                        restriction.reason.takeIf {
                            it.isNotBlank()
                        } ?: if (restriction.isBan)
                            "你暂时无法在社区内发言。"
                        else "你暂时无法发帖或评论。",
                    color =
                        MaterialTheme
                            .colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall
                )
                // until is copied into a local val so that the isNullOrBlank check smart-casts it
                // to a non-null String for formatChineseDate. A null, empty or whitespace-only
                // value skips both the spacer and the lift-time line, so no blank gap is left
                // behind.
                val until = restriction.until
                if (!until.isNullOrBlank()) {
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = "解除时间：${formatChineseDate(until)}",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The 6dp gap, twice the 3dp used between the other lines, sets the appeal hint
                // apart from the restriction details. The hint is shown for every restriction,
                // whether it is a ban or a mute and whether or not until is present.
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "如需申诉，可在「设置 → 申请解封」中提交理由。",
                    color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha =.8f),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}
