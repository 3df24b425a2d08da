package com.talrevia.app

import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A row with a title, a subtitle and a switch; tapping anywhere on the row toggles it.
@Composable
private fun SwitchRow(title: String, sub: String, on: Boolean, onChange: (Boolean) -> Unit) {
    val vc = LocalVc.current
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!on) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the text the leftover width, keeping the switch at the right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = vc.text, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
            Text(sub, color = vc.dim, fontSize = 12.sp)
        }
        Spacer(Modifier.width(10.dp))
        Switch(checked = on, onCheckedChange = onChange, colors = SwitchDefaults.colors(
            checkedThumbColor = vc.onAccent, checkedTrackColor = vc.accent))
    }
}

// Open the phone's per-app notification screen.
private fun openPhoneNotificationSettings(ctx: Context) {
    try {
        // NEW_TASK lets this start from a context that is not an Activity.
        ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: Exception) {
        // If no settings screen can be opened, the user gets manual directions instead of a crash.
        Live.showNotice("Open the phone's Settings → Apps → Talrevia → Notifications.")
    }
}

// Built-in sound URI by key.
private fun defaultSoundUri(ctx: Context, key: String): Uri = when (key) {
    "human" -> Uri.parse("android.resource://${ctx.packageName}/${R.raw.human_needed}")
    "live" -> Uri.parse("android.resource://${ctx.packageName}/${R.raw.new_chat}")
    else -> RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
}

// Picked URI from the system ringtone picker, across API levels.
private fun pickedUri(data: Intent): Uri? = if (Build.VERSION.SDK_INT >= 33)
    /**
     * On API 33 and later the typed overload is used; the result is null when the picker returned
     * no URI.
     */
    data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
else pickedUriOld(data)

/**
 * The deprecation warning is suppressed only here, so the untyped call for older devices stays
 * isolated.
 */
@Suppress("DEPRECATION")
private fun pickedUriOld(data: Intent): Uri? = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
