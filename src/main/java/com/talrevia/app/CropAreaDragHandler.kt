/*
 * Moves a crop box over a bitmap during a drag. Each screen delta is divided by the current scale,
 * and the new top-left is clamped so the box stays inside the bitmap before being passed to the
 * move callback.
 */
package com.talrevia.app

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CropAreaDragHandler(
    private val bmp: Bitmap,
    private val scaleNow: State<Float>,
    private val pos: State<Offset>,
    private val sizeNow: State<Size>,
    private val move: State<(Float, Float) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, drag ->
            change.consume()
            // The State values are read on each event, so zoom or resize changes made mid-drag
            // take effect immediately.
            val s = scaleNow.value
            // For example, at scale 2 a 10 px drag moves the box 5 bitmap pixels; a 1000-wide
            // bitmap with a 300-wide box keeps x within 0..700.
            val nx = (pos.value.x + drag.x / s)
                .coerceIn(0f, bmp.width.toFloat() - sizeNow.value.width)
            val ny = (pos.value.y + drag.y / s)
                .coerceIn(0f, bmp.height.toFloat() - sizeNow.value.height)
            move.value(nx, ny)
        }
    }
}
