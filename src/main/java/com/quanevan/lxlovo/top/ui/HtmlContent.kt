package com.quanevan.lxlovo.top.ui

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.QuoteSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.SubscriptSpan
import android.text.style.SuperscriptSpan
import android.text.style.TypefaceSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.BaselineShift
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.core.text.HtmlCompat
import coil.compose.AsyncImage
import com.quanevan.lxlovo.top.BuildConfig

/** One piece of a post body: a run of formatted text, or an image shown on its own. */
private sealed interface HtmlBlock {
    data class TextBlock(val html: String) : HtmlBlock
    data class ImageBlock(val url: String, val alt: String?) : HtmlBlock
}

private val IMG_TAG = Regex("<img\\b[^>]*>", RegexOption.IGNORE_CASE)
private val LI_TAG = Regex("<li\\b[^>]*>", RegexOption.IGNORE_CASE)
private val CODE_TAG = Regex("<(/?)(code|pre)\\b[^>]*>", RegexOption.IGNORE_CASE)

private fun attr(tag: String, name: String): String? =
    Regex("\\b$name\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE).find(tag)?.groupValues?.get(2)
        ?.replace("&amp;", "&")

/** Site-relative addresses (/x, uploads/x, assets/x) point at the forum, so they get its base. */
internal fun absoluteUrl(url: String): String {
    val u = url.trim()
    return if ((u.startsWith("/") && !u.startsWith("//")) || u.startsWith("uploads/") || u.startsWith("assets/")) {
        BuildConfig.SITE_URL.trimEnd('/') + "/" + u.trimStart('/')
    } else u
}

/** Cuts the body at each <img> so images can be laid out as their own tappable blocks. */
private fun splitBlocks(html: String): List<HtmlBlock> {
    val blocks = mutableListOf<HtmlBlock>()
    var last = 0
    IMG_TAG.findAll(html).forEach { m ->
        blocks += HtmlBlock.TextBlock(html.substring(last, m.range.first))
        attr(m.value, "src")?.takeIf { it.isNotBlank() }?.let { blocks += HtmlBlock.ImageBlock(absoluteUrl(it), attr(m.value, "alt")) }
        last = m.range.last + 1
    }
    blocks += HtmlBlock.TextBlock(html.substring(last))
    return blocks.filter { it !is HtmlBlock.TextBlock || HtmlCompat.fromHtml(it.html, HtmlCompat.FROM_HTML_MODE_COMPACT).isNotBlank() }
}

private val quoteBackground = Color.Gray.copy(alpha = 0.14f)

/** The compose style of one android span, or null for spans that have none here. */
private fun spanStyleOf(span: Any): SpanStyle? = when (span) {
    is StyleSpan -> when (span.style) {
        Typeface.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
        Typeface.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
        Typeface.BOLD_ITALIC -> SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic)
        else -> null
    }
    is UnderlineSpan -> SpanStyle(textDecoration = TextDecoration.Underline)
    is StrikethroughSpan -> SpanStyle(textDecoration = TextDecoration.LineThrough)
    is RelativeSizeSpan -> SpanStyle(fontSize = span.sizeChange.em)
    is TypefaceSpan -> if (span.family == "monospace") SpanStyle(fontFamily = FontFamily.Monospace, background = quoteBackground) else null
    is QuoteSpan -> SpanStyle(fontStyle = FontStyle.Italic, background = quoteBackground)
    is ForegroundColorSpan -> SpanStyle(color = Color(span.foregroundColor))
    is BackgroundColorSpan -> SpanStyle(background = Color(span.backgroundColor))
    is SubscriptSpan -> SpanStyle(baselineShift = BaselineShift.Subscript)
    is SuperscriptSpan -> SpanStyle(baselineShift = BaselineShift.Superscript)
    else -> null
}

/**
 * Inline HTML to an AnnotatedString through android's Html parser. Links become LinkAnnotations:
 * with [onLinkClick] they call it with the absolute address, without it they open in the system.
 */
internal fun htmlToAnnotated(html: String, linkColor: Color, onLinkClick: ((String) -> Unit)?): AnnotatedString {
    // Html has no bullets for <li> nor a <code> tag, so both are put in words it knows.
    val prepared = html.replace(LI_TAG, "$0• ").replace(CODE_TAG, "<$1tt>")
    // Every block gets one line break except paragraphs, which keep a blank line between them.
    val flags = HtmlCompat.FROM_HTML_MODE_COMPACT and HtmlCompat.FROM_HTML_SEPARATOR_LINE_BREAK_PARAGRAPH.inv()
    val spanned: Spanned = HtmlCompat.fromHtml(prepared, flags)
    val raw = spanned.toString()
    val text = raw.trim()
    val offset = raw.length - raw.trimStart().length
    return buildAnnotatedString {
        append(text)
        spanned.getSpans(0, spanned.length, Any::class.java).forEach { span ->
            val start = (spanned.getSpanStart(span) - offset).coerceAtLeast(0)
            val end = (spanned.getSpanEnd(span) - offset).coerceAtMost(text.length)
            if (start >= end) return@forEach
            if (span is URLSpan) {
                val url = absoluteUrl(span.url)
                val styles = TextLinkStyles(SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline))
                if (onLinkClick != null) addLink(LinkAnnotation.Clickable(url, styles) { onLinkClick(url) }, start, end)
                else addLink(LinkAnnotation.Url(url, styles), start, end)
            } else {
                spanStyleOf(span)?.let { addStyle(it, start, end) }
            }
        }
    }
}

/**
 * Renders a post or announcement body: text runs as styled text with tappable links, images as
 * full-width pictures that report their address on tap.
 */
@Composable
fun HtmlContent(
    html: String,
    onImageClick: (String) -> Unit = {},
    onLinkClick: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The latest callbacks are read at tap time, so the parsed blocks only depend on the html.
    val linkCallback by rememberUpdatedState(onLinkClick)
    val linkColor = MaterialTheme.colorScheme.primary
    val blocks = remember(html) { splitBlocks(html) }
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        blocks.forEach { block ->
            when (block) {
                is HtmlBlock.TextBlock -> {
                    val text = remember(block, linkColor) { htmlToAnnotated(block.html, linkColor) { linkCallback(it) } }
                    Text(text, style = MaterialTheme.typography.bodyLarge)
                }
                is HtmlBlock.ImageBlock -> AsyncImage(
                    model = block.url,
                    contentDescription = block.alt,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onImageClick(block.url) },
                )
            }
        }
    }
}

/**
 * Comment text that may hold simple HTML or BBS tags ([b], [i], [u], [s], [url], [quote],
 * [code], [img]); shown as one styled Text, with images as a short marker.
 */
@Composable
fun BbsRichText(
    text: String,
    style: TextStyle = LocalTextStyle.current,
    color: Color = Color.Unspecified,
    modifier: Modifier = Modifier,
) {
    val linkColor = MaterialTheme.colorScheme.primary
    val annotated = remember(text, linkColor) { htmlToAnnotated(bbsToHtml(text), linkColor, null) }
    Text(annotated, modifier = modifier, style = style, color = color)
}

private val BBS_RULES = listOf(
    Regex("\\[(/?)(b|i|u|s)]", RegexOption.IGNORE_CASE) to "<$1$2>",
    Regex("\\[(/?)quote[^\\]]*]", RegexOption.IGNORE_CASE) to "<$1blockquote>",
    Regex("\\[(/?)code]", RegexOption.IGNORE_CASE) to "<$1tt>",
    Regex("\\[url=([^\\]]+)](.*?)\\[/url]", RegexOption.IGNORE_CASE) to "<a href=\"$1\">$2</a>",
    Regex("\\[url](.*?)\\[/url]", RegexOption.IGNORE_CASE) to "<a href=\"$1\">$1</a>",
    Regex("\\[img](.*?)\\[/img]", RegexOption.IGNORE_CASE) to "[图片]",
    IMG_TAG to "[图片]",
)

/** BBS tags to HTML; plain text keeps its line breaks. */
private fun bbsToHtml(text: String): String {
    val html = BBS_RULES.fold(text) { acc, (regex, replacement) -> acc.replace(regex, replacement) }
    return if (Regex("<(br|p|div)\\b", RegexOption.IGNORE_CASE).containsMatchIn(html)) html else html.replace("\n", "<br>")
}
