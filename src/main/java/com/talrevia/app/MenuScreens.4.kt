package com.talrevia.app

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * As a ColumnScope extension this only runs inside a Column, so the banner, card, hint and button
 * stack in the caller's column.
 */
@Composable
private fun ColumnScope.NotificationsScreenContent(ctx: Context, vc: VcColors) {
    // Warning banner shown while the system blocks notifications for the app
    if (!Notif.canNotify(ctx)) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(vc.badgePendingBg).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text("Android has notifications for Talrevia turned off.", color = vc.badgePendingText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("Nothing will show until you allow them in the phone settings.", color = vc.badgePendingText, fontSize = 13.sp)
        }
    }
    MenuCard {
        // The switch only writes the app preference through AppPrefs; it cannot clear the block
        // checked above, so the banner can show while the switch is on.
        SwitchRow("Live Chat", "New chats, visitor messages, visitor wants a person",
            AppPrefs.notifyLive, { AppPrefs.setNotifyLive(ctx, it) })
    }
    Hint("Off means no notifications, sounds or vibration. The counts in the app still show.")
    // Shown whether or not the banner is up.
    OutlinedButton(onClick = { openPhoneNotificationSettings(ctx) },
        shape = RoundedCornerShape(20.dp)) { Text("Open phone notification settings", color = vc.accent, fontSize = 14.sp) }
}
