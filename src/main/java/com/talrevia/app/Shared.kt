package com.talrevia.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.Locale

/** Formats a byte count — "48 KB" / "2.4 MB". */
fun fileSizeText(bytes: Long): String = when {
    bytes < 1024 -> "$bytes B"
    // Integer division truncates, so 2047 bytes gives "1 KB"; megabytes keep one decimal with a
    // dot.
    bytes < 1024 * 1024 -> "${bytes / 1024} KB"
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}

/** True when saving to the gallery still needs the runtime storage permission (below Android 10). */
fun galleryNeedsPermission(ctx: Context): Boolean =
    Build.VERSION.SDK_INT < 29 &&
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED
