/*
 * Groups a fixed set of Compose colors into one immutable value, so a whole palette can be built
 * and passed around as a single object.
 */
package com.talrevia.app

import androidx.compose.ui.graphics.Color

/**
 * Every one of the 27 colors must be given, since none has a default; being a data class, a
 * variant can be made with copy, changing only some fields.
 */
data class VcColors(
    val bg: Color, val panel: Color, val row: Color, val border: Color,
    val text: Color, val text2: Color, val dim: Color, val accent: Color,
    val onAccent: Color, val btn2Bg: Color, val btn2Text: Color, val btn2Border: Color,
    val bubbleVisitor: Color, val bubbleVisitorText: Color,
    val bubbleAi: Color, val bubbleAiText: Color,
    val bubbleAgent: Color, val bubbleAgentText: Color,
    val badgeAiBg: Color, val badgeAiText: Color,
    val badgePendingBg: Color, val badgePendingText: Color,
    val badgeHumanBg: Color, val badgeHumanText: Color,
    val linkBg: Color, val linkText: Color,
    val offline: Color
)
