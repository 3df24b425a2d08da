/*
 * Draws the brand artwork as Compose images from drawable resources. Each one is sized by a
 * caller-given Dp applied after the caller's modifier and scaled with Fit, so the artwork keeps
 * its aspect ratio.
 */
package com.talrevia.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp

/** Brand marks drawn from drawable resources. */
@Composable
fun TalreviaWordmark(height: Dp, modifier: Modifier = Modifier) {
    // White wordmark on dark theme, regular wordmark otherwise.
    val res = if (isSystemInDarkTheme()) R.drawable.talrevia_wordmark_white else R.drawable.talrevia_wordmark
    // Only the height is fixed here, so under Fit the width follows the drawable's proportions.
    Image(
        painter = painterResource(res),
        contentDescription = "Talrevia",
        modifier = modifier.height(height),
        contentScale = ContentScale.Fit
    )
}

/**
 * The null contentDescription lets accessibility services skip this mark, and it uses the same
 * drawable in both themes.
 */
@Composable
fun TalreviaMark(size: Dp, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.talrevia_mark),
        contentDescription = null,
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit
    )
}

/** App-icon artwork for in-app use. */
@Composable
fun TalreviaAppIcon(size: Dp, modifier: Modifier = Modifier) {
    // size() gives a square box, so Fit letterboxes artwork that is not square.
    Image(
        painter = painterResource(R.drawable.talrevia_app_icon),
        contentDescription = "Talrevia",
        modifier = modifier.size(size),
        contentScale = ContentScale.Fit
    )
}
