package com.talrevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Clipping to the same 12dp shape as the border keeps the panel background inside the rounded
 * corners instead of filling square ones.
 */
@Composable
private fun MenuCard(content: @Composable ColumnScope.() -> Unit) {
    val vc = LocalVc.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, vc.border, RoundedCornerShape(12.dp))
            .background(vc.panel),
        content = content
    )
}

@Composable
private fun SectionTitle(text: String) {
    val vc = LocalVc.current
    Text(
        text,
        Modifier.padding(top = 4.dp),
        color = vc.text,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
private fun Hint(text: String) {
    val vc = LocalVc.current
    Text(text, color = vc.dim, fontSize = 12.sp)
}

@Composable
private fun NotificationsScreen() {
    val vc = LocalVc.current
    // The context is read once here and reused by the load effect and every toggle callback.
    val ctx = LocalContext.current
    // Reload the stored preferences once when the screen enters composition.
    LaunchedEffect(Unit) { AppPrefs.load(ctx) }
    MenuPage("Notifications") {
        MenuCard {
            // Each key string repeats the name of the AppPrefs field that its row displays.
            ToggleRow("Enable notifications", AppPrefs.enabled) { AppPrefs.set(ctx, "enabled", it) }
            // The divider sets the overall toggle apart from the per-event toggles below it.
            Divider(vc)
            ToggleRow("Incoming call", AppPrefs.incomingCall) { AppPrefs.set(ctx, "incomingCall", it) }
            ToggleRow("Missed call", AppPrefs.missedCall) { AppPrefs.set(ctx, "missedCall", it) }
            ToggleRow("Voicemail", AppPrefs.voicemail) { AppPrefs.set(ctx, "voicemail", it) }
            ToggleRow("Notifications (SMS/MMS)", AppPrefs.sms) { AppPrefs.set(ctx, "sms", it) }
        }
        // Placed after the card, so the hint sits outside the bordered panel.
        Hint("SMS and voicemail alerts need the \"Messaging alerts\" and \"Voicemail alerts\" subscriptions on your Voom account. If the number isn't VoipMS, contact customer support.")
    }
}
