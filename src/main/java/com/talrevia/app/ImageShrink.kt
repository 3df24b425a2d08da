package com.talrevia.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a picture at most [maxSide] pixels on its longer side, off the main thread. */
object ImageShrink {
    suspend fun bitmap(ctx: Context, uri: Uri, maxSide: Int): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val cr = ctx.contentResolver
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
            // Decode a power-of-two step down first, so a huge photo never loads whole.
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            val b = cr.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) } ?: return@withContext null
            val side = maxOf(b.width, b.height)
            if (side <= maxSide) b
            else Bitmap.createScaledBitmap(b, maxOf(1, b.width * maxSide / side), maxOf(1, b.height * maxSide / side), true)
        } catch (_: Exception) {
            null
        } catch (_: OutOfMemoryError) {
            null
        }
    }
}
