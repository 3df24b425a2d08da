package com.talrevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Full-screen notice shown when the installed version is no longer supported.
 */
@Composable
fun UpdateRequiredScreen(info: UpdateInfo) {
    val vc = LocalVc.current
    val ctx = LocalContext.current
    // Set while a user-triggered check is running. It disables "Check again" so repeated taps
    // can't start overlapping checks, and the callback clears it whether or not the check
    // succeeded.
    var checking by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.fillMaxSize().background(vc.bg).padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Talrevia", color = vc.accent, fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(24.dp))
        Text("Please update Talrevia",
            color = vc.text, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        // Name the installed version so the notice is unambiguous about which install it refers to.
        val cur = AppUpdate.name(ctx)
        // The new version name is inserted only when non-blank, so an empty name gives "Install
        // the new version to keep using Talrevia." with no doubled space.
        Text(
            "This version ($cur) is no longer supported. Install the new version${if (info.latestName.isNotBlank()) " " + info.latestName else ""} to keep using Talrevia.",
            color = vc.text2, fontSize = 14.sp, textAlign = TextAlign.Center
        )
        // The spacer sits inside the check so a blank note leaves no extra gap.
        if (info.note.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(info.note, color = vc.dim, fontSize = 13.sp, textAlign = TextAlign.Center)
        }
        Spacer(Modifier.height(26.dp))
        Button(
            onClick = { AppUpdate.open(ctx, info.url) },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = androidx.compose.foundation.shape.RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = vc.accent, contentColor = vc.onAccent)
        ) { Text("Download update", fontWeight = FontWeight.Bold) }
        Spacer(Modifier.height(8.dp))
        TextButton(onClick = {
            checking = true
            AppUpdate.check(ctx, user = true) { ok ->
                checking = false
                // A failed check keeps this screen and reports the connection problem. A
                // successful check that still finds an update required also keeps the screen, with
                // no message.
                if (!ok) Live.showNotice("Can't reach Talrevia. Please check your internet connection.")
                else if (AppUpdate.required == null) {
                    // The update is no longer required: restart the live session.
                    Live.retryAfterUpdate()
                }
            }
        }, enabled = !checking) {
            Text(if (checking) "Checking…" else "Check again", color = vc.dim, fontSize = 13.sp)
        }
        // This screen renders outside the normal shell, so it needs its own notice bar.
        NoticeBar()
    }
}

/** Translucent banner shown when a newer version is available. */
@Composable
fun UpdateBanner() {
    // With no newer version known the banner renders nothing, so it can be placed without a
    // surrounding check.
    val a = AppUpdate.available ?: return
    val vc = LocalVc.current
    val ctx = LocalContext.current
    Row(modifier = Modifier.fillMaxWidth().background(vc.accent.copy(alpha = 0.14f))
        .padding(start = 14.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the text only the width left after the two buttons, and maxLines = 2
        // keeps a long note from making the row taller.
        Text("New version${if (a.latestName.isNotBlank()) " " + a.latestName else ""} available" +
            (if (a.note.isNotBlank()) " — " + a.note else ""), color = vc.text, fontSize = 13.sp,
            maxLines = 2,
            modifier = Modifier.weight(1f))
        Spacer(Modifier.width(6.dp))
        TextButton(onClick = { AppUpdate.open(ctx, a.url) }) {
            Text("Update", color = vc.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        TextButton(onClick = { AppUpdate.closeBanner(ctx) }) {
            Text("✕", color = vc.dim, fontSize = 14.sp) // closes the banner
        }
    }
}
