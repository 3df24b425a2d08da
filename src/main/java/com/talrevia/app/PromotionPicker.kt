/*
 * Loads a chosen promotion picture through ImageShrink.bitmap, then resets zoom to 1, recenters
 * the box with promotionCenterBox and clears the form error.
 */
package com.talrevia.app

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal suspend fun pickPromoImage(
    ctx: Context,
    uri: Uri,
    pick: MutableState<Bitmap?>,
    zoom: MutableFloatState,
    shape: MutableState<String>,
    boxX: MutableFloatState,
    boxY: MutableFloatState,
    formErr: MutableState<String?>,
) {
    val b = ImageShrink.bitmap(ctx, uri, 2400)
    // When the picture can't be read, the previous bitmap, zoom and box stay as they were, and
    // only a notice is shown.
    if (b == null) {
        Live.showNotice("Could not read that picture.")
        return
    }
    pick.value = b
    zoom.floatValue = 1f
    promotionCenterBox(pick, shape, zoom, boxX, boxY)
    formErr.value = null
}
