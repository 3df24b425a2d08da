package com.talrevia.app

import android.app.Activity
import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

// Give a chosen ringtone a readable name instead of a raw content address. If the
// system can't give us the name, a plain "Chosen sound" is shown and nothing goes
// wrong.
private fun soundTitle(ctx: Context, uri: Uri): String {
    return try {
        val ring: Ringtone? = RingtoneManager.getRingtone(ctx, uri)
        val name: String? = ring?.getTitle(ctx)
        // A blank title is treated like a missing one, so the fallback text is shown instead of an
        // empty label.
        val usable: String? = if (name.isNullOrBlank()) null else name
        usable ?: "Chosen sound"
    } catch (e: Exception) {
        "Chosen sound"
    }
}

/**
 * Sounds: choose the sound for each of the two alerts.
 */
@Composable
private fun SoundsScreen() {
    val vc = LocalVc.current
    val ctx = LocalContext.current

    val rows = listOf(
        SoundRow("live", "New chat and messages", "A visitor starts a chat or writes", false, "Talrevia new-chat sound"),
        SoundRow("human", "Visitor wants a person", "The urgent alert", false, "Talrevia alert")
    )

    // Which row is waiting for the picker result (so we save it to the right place).
    var picking by remember { mutableStateOf("") }

    // Sound preview: which row is playing now, and the running ringtone (lives outside
    // the per-row columns so the picker callback can stop it too).
    var playingKey by remember { mutableStateOf("") }
    // A one-slot array keeps the same holder across recompositions, so stopPlaying, the dispose
    // handler and the card all reach the current ringtone; changing the slot does not trigger
    // recomposition.
    val player = remember { arrayOfNulls<Ringtone>(1) }
    // Leaving the screen stops any preview, so a sound never keeps playing after the page is gone.
    DisposableEffect(Unit) {
        onDispose {
            try {
                player[0]?.stop()
            } catch (e: Exception) {
            }
            player[0] = null
            playingKey = ""
        }
    }
    fun stopPlaying() {
        try {
            player[0]?.stop()
        } catch (e: Exception) {
        }
        player[0] = null
        playingKey = ""
    }

    val pick = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        // Snapshot the row, then clear it first so it is always reset.
        val key = picking
        picking = ""
        // A cancelled picker, or a result arriving with no row waiting, leaves the saved sound
        // unchanged.
        if (key.isEmpty() || result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val data = result.data ?: return@rememberLauncherForActivityResult
        val uri = pickedUri(data) ?: return@rememberLauncherForActivityResult
        // Any running preview is stopped before the new sound is saved.
        stopPlaying()
        AppPrefs.setSound(ctx, key, uri)
        Live.showNotice("Sound saved.")
    }

    MenuPage("Sounds") {
        MenuCard {
            soundCardContent(rows, vc, ctx, player, playingKey, pick, picking, { picking = it }, { playingKey = it }) { stopPlaying() }
        }

        Hint(
            "The sounds are saved on this phone only. Changing a sound also resets any extra changes you made for it in the phone's own notification settings."
        )
    }
}
