/*
 * Defines two VcColors palettes and picks one in App from the phone's dark-mode setting. The
 * chosen palette is published through LocalVc, and a Material color scheme is built from four of
 * its colors, so AppRoot and everything under it can read either source. NoticeBar reads
 * Live.notice together with the current palette and draws the notice in inverted colors: the
 * palette's text color becomes the background, and its background color becomes the text.
 */
package com.talrevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's palettes: light follows the teal brand on white, dark the same accent on slate. */
val LightVc = VcColors(
    bg = Color(0xFFF4F6F7), panel = Color.White, row = Color(0xFFECF1F2), border = Color(0xFFD9E0E3),
    text = Color(0xFF1B2327), text2 = Color(0xFF3D4A50), dim = Color(0xFF6B7A80), accent = Color(0xFF0D8A80),
    onAccent = Color.White, btn2Bg = Color.White, btn2Text = Color(0xFF0D8A80), btn2Border = Color(0xFF0D8A80),
    bubbleVisitor = Color.White, bubbleVisitorText = Color(0xFF1B2327),
    bubbleAi = Color(0xFFE3F1EF), bubbleAiText = Color(0xFF123F3A),
    bubbleAgent = Color(0xFF0D8A80), bubbleAgentText = Color.White,
    badgeAiBg = Color(0xFFE0EEFB), badgeAiText = Color(0xFF0B4F86),
    badgePendingBg = Color(0xFFFDE4E4), badgePendingText = Color(0xFFB3261E),
    badgeHumanBg = Color(0xFFDDF5E4), badgeHumanText = Color(0xFF1B6B34),
    linkBg = Color(0xFFE3F1EF), linkText = Color(0xFF0A6A62),
    offline = Color(0xFF9AA3A8),
)

/**
 * Built from the same VcColors fields as LightVc, so any screen that reads LocalVc draws correctly
 * in either mode without checking which palette it got.
 */
val DarkVc = VcColors(
    bg = Color(0xFF101618), panel = Color(0xFF182124), row = Color(0xFF202B2F), border = Color(0xFF2E3B40),
    text = Color(0xFFE8EEF0), text2 = Color(0xFFC2CDD1), dim = Color(0xFF8E9CA1), accent = Color(0xFF2BB3A6),
    onAccent = Color(0xFF08201D), btn2Bg = Color(0xFF182124), btn2Text = Color(0xFF2BB3A6), btn2Border = Color(0xFF2BB3A6),
    bubbleVisitor = Color(0xFF243034), bubbleVisitorText = Color(0xFFE8EEF0),
    bubbleAi = Color(0xFF173A37), bubbleAiText = Color(0xFFD5F0EC),
    bubbleAgent = Color(0xFF2BB3A6), bubbleAgentText = Color(0xFF08201D),
    badgeAiBg = Color(0xFF12324F), badgeAiText = Color(0xFFA9D1F5),
    badgePendingBg = Color(0xFF4A1E1C), badgePendingText = Color(0xFFFFB4AB),
    badgeHumanBg = Color(0xFF16391F), badgeHumanText = Color(0xFFA6E3B4),
    linkBg = Color(0xFF173A37), linkText = Color(0xFF7FDCD1),
    offline = Color(0xFF6B777C),
)

/** The palette of the screen being drawn. */
val LocalVc = staticCompositionLocalOf { LightVc }

/** Theme root: the palette for the phone's light or dark mode, then the root view switch. */
@Composable
fun App() {
    // isSystemInDarkTheme is read during composition, so switching the phone's mode recomposes App
    // with the other palette.
    val dark = isSystemInDarkTheme()
    val vc = if (dark) DarkVc else LightVc
    // Only primary, onPrimary, background and surface are mapped. Every other Material slot keeps
    // the library's default for that mode.
    val scheme = if (dark) darkColorScheme(primary = vc.accent, onPrimary = vc.onAccent, background = vc.bg, surface = vc.panel)
        else lightColorScheme(primary = vc.accent, onPrimary = vc.onAccent, background = vc.bg, surface = vc.panel)
    // With a static composition local, changing the value recomposes the whole subtree rather than
    // only its readers. That is acceptable here because the palette only changes with the mode.
    // Anything composed outside this provider falls back to LightVc.
    CompositionLocalProvider(LocalVc provides vc) {
        // MaterialTheme sits inside the provider, so AppRoot sees both the palette and the
        // matching Material scheme.
        MaterialTheme(colorScheme = scheme) { AppRoot() }
    }
}

/** The short-lived notice (Live.notice) as a bar; nothing while none is showing. */
@Composable
fun NoticeBar() {
    // The elvis return leaves the composable before any layout, so a null notice takes no space at
    // all.
    val text = Live.notice ?: return
    val vc = LocalVc.current
    // Modifier order matters here. The first 12dp padding is an outer margin around the rounded
    // background, and the second padding insets the text inside it.
    Box(Modifier.fillMaxWidth().padding(12.dp).background(vc.text, RoundedCornerShape(10.dp)).padding(horizontal = 14.dp, vertical = 10.dp)) {
        // The text uses bg while the box uses text, so the bar stays readable in both palettes.
        Text(text, color = vc.bg, fontSize = 14.sp)
    }
}
