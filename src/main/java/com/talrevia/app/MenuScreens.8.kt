package com.talrevia.app

import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Parcelable
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Tapping the row that is already playing only stops it. Any other tap stops the current sound
 * first, so only one plays at a time.
 */
private fun togglePlay(
    row: SoundRow,
    ctx: Context,
    chosen: Uri?,
    player: Array<Ringtone?>,
    playingKey: MutableState<String>
) {
    val current = playingKey.value
    if (current == row.key) {
        stopPlaying(player, playingKey)
        return
    }
    stopPlaying(player, playingKey)
    try {
        val uri = chosen ?: defaultSoundUri(ctx, row.key)
        val t = RingtoneManager.getRingtone(ctx, uri)
        if (t != null) {
            t.play()
            // The player and key are set only after play() returns, so a failed play leaves no row
            // marked as playing.
            player[0] = t
            playingKey.value = row.key
        }
    } catch (e: Exception) {
        Live.showNotice("This sound can't be played.")
    }
}

private fun pickSound(
    row: SoundRow,
    chosen: Uri?,
    pick: ManagedActivityResultLauncher<Intent, ActivityResult>,
    player: Array<Ringtone?>,
    playingKey: MutableState<String>,
    picking: MutableState<String>
) {
    // Playback is stopped so it doesn't go on under the picker screen.
    stopPlaying(player, playingKey)
    // Records which row the picker result belongs to.
    picking.value = row.key
    val type = if (row.ringtone) RingtoneManager.TYPE_RINGTONE else RingtoneManager.TYPE_NOTIFICATION
    // The cast makes putExtra take the Parcelable overload even when chosen is null. Null means
    // nothing is preselected.
    val i = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, row.title)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, chosen as Parcelable?)
    try {
        pick.launch(i)
    } catch (e: Exception) {
        // Cleared because no result will arrive when the launch fails.
        picking.value = ""
        Live.showNotice("No sound picker on this phone.")
    }
}

private fun resetSound(
    ctx: Context,
    row: SoundRow,
    player: Array<Ringtone?>,
    playingKey: MutableState<String>
) {
    stopPlaying(player, playingKey)
    // Null clears the saved choice, so the row falls back to its default sound.
    AppPrefs.setSound(ctx, row.key, null)
    Live.showNotice("Back to the default sound.")
}

@Composable
private fun PlayButton(playing: Boolean, onClick: () -> Unit) {
    val vc = LocalVc.current
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(vc.row)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        val draw: DrawScope.() -> Unit = {
            if (playing) {
                drawRect(
                    color = vc.accent,
                    topLeft = Offset(size.width * 0.1f, size.height * 0.1f),
                    size = Size(size.width * 0.8f, size.height * 0.8f)
                )
            } else {
                val p = Path().apply {
                    moveTo(size.width * 0.2f, 0f)
                    lineTo(size.width, size.height / 2f)
                    lineTo(size.width * 0.2f, size.height)
                    close()
                }
                drawPath(p, color = vc.accent)
            }
        }
        // Keyed on playing and vc so the icon redraws when either changes.
        Canvas(modifier = Modifier.size(12.dp), onDraw = remember(playing, vc) { draw })
    }
}

/**
 * Empty or null input gives "". Text that can't be parsed is returned as it is.
 */
private fun shortTime(iso: String?): String {
    if (iso.isNullOrEmpty()) return ""
    return try {
        val inst = OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault())
        inst.format(DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm"))
    } catch (e: Exception) {
        iso
    }
}
