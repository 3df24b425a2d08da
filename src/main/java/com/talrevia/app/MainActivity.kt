package com.talrevia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/* ─── MainActivity ─────────────────────────────────────────────────────────── */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Live and HomeUi are set up before openFromIntent, which calls both.
        Live.init(applicationContext)
        HomeUi.load(applicationContext)
        Notif.ensureChannels(applicationContext)
        // Skipped on recreation so the same notification is not opened twice.
        if (savedInstanceState == null) openFromIntent(intent)
        setContent { App() }
    }
    // An intent delivered to the running activity is handled here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Later getIntent calls see this intent, and the extra removal applies to it.
        setIntent(intent)
        openFromIntent(intent)
    }
    private fun openFromIntent(i: Intent?) {
        val sid = i?.getStringExtra("open_sid") ?: return
        i.removeExtra("open_sid")          // one-shot: handled only once
        HomeUi.setLiveSection(this, 0)
        Live.openFromNotification(sid)
    }
    // Report whether the screen is visible.
    override fun onStart() { super.onStart(); Live.foreground(true) }
    override fun onStop()  { super.onStop();  Live.foreground(false) }
}

/** Root view switch. The force-close update gate comes first; then About, the Menu page and any Settings page
 *  (signed-in only), Login when signed out, an open chat, and otherwise Home. */
@Composable
fun AppRoot() {
    val vc = LocalVc.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(vc.bg)
            .safeDrawingPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The first matching branch wins, so an available update blocks every other screen,
        // including Login.
        val update = AppUpdate.required
        when {
            update != null -> UpdateRequiredScreen(update)
            // About, Menu and Settings need a session; without one the signed-out user falls
            // through to Login.
            AboutUi.open && Live.session != null -> AboutScreen()
            MenuUi.page.isNotEmpty() && Live.session != null -> MenuScreen()
            // Settings pages are shown via the settings stack, not the menu page.
            SettingsUi.stack.isNotEmpty() && Live.session != null -> SettingsHost()
            Live.session == null -> LoginScreen()
            // An open chat is shown only when no overlay above is active.
            Live.openSid != null -> ChatScreen()
            else -> HomeScreen()
        }
    }
}
