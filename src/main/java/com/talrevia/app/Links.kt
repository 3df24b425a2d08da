package com.talrevia.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.unit.TextUnit

/** Finds spans that should tap through. Three safe shapes:
 *   - masked markdown  [label](https://url)  → href = URL, label shown
 *   - bare URL          https://... or www.… → the URL itself
 *   - email address                          → mailto:
 * Trailing punctuation ("site.example." / "(see site.example)") is trimmed off the
 * tap target so links end exactly where the URL does. Anything else stays
 * plain text — we never invent links. */
private val LINK_RE = Regex(
    """\[([^\[\]\n]{1,200})\]\((https?://[^\s()<>]+)\)|((?:https?://|www\.)[^\s<>"'`*]+)|([A-Za-z0-9._%+\-]+@[A-Za-z0-9-]+(?:\.[A-Za-z0-9-]+)*\.[A-Za-z]{2,})""",
    RegexOption.IGNORE_CASE
)

/**
 * Splits text into pieces in order. Plain pieces keep the source text, but a masked link keeps
 * only its label, so joining the pieces does not always reproduce the input.
 */
fun linkPieces(text: String): List<LinkPiece> {
    val out = mutableListOf<LinkPiece>()
    var last = 0
    for (m in LINK_RE.findAll(text)) {
        var trail = ""
        // Group 1 is the markdown label, 2 its URL, 3 a bare URL and 4 an email address; only one
        // alternative matches at a time.
        val md = m.groups[1]
        var body: String
        var href: String
        val bare = m.groups[3]
        if (md != null) {
            // Masked markdown: keep the label exactly as the sender wrote it.
            body = md.value
            // Group 2 always matches whenever group 1 does.
            href = m.groups[2]!!.value
        } else if (bare != null) {
            body = bare.value
            // Peel prose punctuation off the END so the tap target is exactly
            // the URL. A closing bracket only counts when unmatched (URL
            // Wikipedia...(disambig) keeps it; "(see site.example)" loses it).
            while (body.isNotEmpty()) {
                val c = body.last()
                val unmatched = when (c) {
                    ')' -> body.count { it == '(' } < body.count { it == ')' }
                    ']' -> body.count { it == '[' } < body.count { it == ']' }
                    else -> false
                }
                if (c !in ".,;:!?'\"" && !unmatched) break
                trail = c + trail
                body = body.dropLast(1)
            }
            // Bare domains must look like a real URL, not just "www." + noise
            if (body.length < 5 || body.equals("www.", ignoreCase = true)) continue
            href = if (body.startsWith("www.", true)) "https://$body" else body
        } else {
            // Only the email alternative is left here, so group 4 is set.
            body = m.groups[4]!!.value
            href = "mailto:$body"
        }
        // Plain text between the previous match and this one.
        if (m.range.first > last) out.add(LinkPiece(text.substring(last, m.range.first), null))
        out.add(LinkPiece(body, href))
        if (trail.isNotEmpty()) out.add(LinkPiece(trail, null))
        // The match's exclusive end; any trimmed trail was already emitted above.
        last = m.range.last + 1
    }
    if (last < text.length) out.add(LinkPiece(text.substring(last), null))
    return out
}

/** Build styled, clickable text using LinkAnnotation. */
fun linkified(text: String, linkColor: Color, onOpen: (String) -> Unit): AnnotatedString =
    buildAnnotatedString {
        val style = TextLinkStyles(
            SpanStyle(color = linkColor, textDecoration = TextDecoration.Underline)
        )
        for (p in linkPieces(text)) {
            // A local val lets the click lambda capture a non-null String.
            val href = p.href
            if (href == null) append(p.text)
            else withLink(
                LinkAnnotation.Clickable(tag = href, styles = style) { onOpen(href) }
            ) { append(p.text) }
        }
    }

@Composable
fun LinkText(
    text: String,
    color: Color,
    fontSize: TextUnit,
    modifier: Modifier = Modifier
) {
    val ctx = LocalContext.current
    // Rebuild the annotations (and the scan behind them) only when the text
    // or the link colour changes.
    val annotated = remember(text, color) {
        linkified(text, color) { url -> openChatLink(ctx, url) }
    }
    Text(text = annotated, color = color, fontSize = fontSize, modifier = modifier)
}

/** Open a link in whichever app handles it. */
fun openChatLink(ctx: Context, url: String) {
    try {
        // NEW_TASK lets this start from a non-Activity context.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {
        // Any launch failure, such as no app for the scheme, shows a notice instead of crashing.
        Live.showNotice("No app found to open this.")
    }
}
