package com.talrevia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Root view switch. The force-close update gate comes first; then About, the Menu page and any Settings page
 *  (signed-in only), Login when signed out, an open chat, and otherwise Home. */
@Composable
fun AppRoot() {
    val vc = LocalVc.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(vc.bg0)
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
