package com.talrevia.app

import android.content.Context
import android.content.Intent
import android.media.Ringtone
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of the sounds screen: one entry per sound row with its title, description,
// play button, the current sound's name and the change / use-default actions.
@Composable private fun ColumnScope.soundRowsContent(
    rows: List<SoundRow>,
    vc: VcColors,
    ctx: Context,
    player: Array<Ringtone?>,
    playingKey: MutableState<String>,
    pick: ManagedActivityResultLauncher<Intent, ActivityResult>,
    picking: MutableState<Boolean>,
) {
    // A divider goes between rows only, never above the first.
    rows.forEachIndexed { i, r ->
        if (i > 0) HorizontalDivider(color = vc.border)
        // soundsVersion keys both remembers below, so the stored sound and its label are re-read
        // only when it or the row key changes, not on every recomposition.
        val soundsVersion = AppPrefs.soundsVersion
        val chosen = remember(soundsVersion, r.key) { AppPrefs.sound(ctx, r.key) }
        // The chosen sound's title, or the row's default when none is set or it no longer resolves.
        val label = remember(soundsVersion, r.key) {
            chosen?.let { soundTitle(ctx, it) } ?: "Default \u00b7 ${r.defaultLabel}"
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight lets the titles take the remaining width, so the play button stays at
                // the row's end.
                Column(Modifier.weight(1f)) {
                    Text(r.title, color = vc.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(r.sub, color = vc.dim, fontSize = 12.sp)
                }
                // Only the row whose key matches playingKey shows as playing.
                PlayButton(playingKey.value == r.key) { onPlayRow(r, ctx, chosen, player, playingKey) }
            }
            Spacer(Modifier.height(4.dp))
            Text(label, color = vc.text2, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onPickSound(r, chosen, pick, player, playingKey, picking) }) {
                    Text("Change", color = vc.accent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
                // "Use default" appears only when a sound is stored; with null the row already
                // uses its default.
                if (chosen != null) {
                    TextButton(onClick = { onUseDefault(ctx, r, player, playingKey) }) {
                        Text("Use default", color = vc.text2, fontSize = 14.sp)
                    }
                }
            }
        }
    }
}
