package com.talrevia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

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
